/*
 * Shows a one-screen usage hint built in code with no layout file; tapping anywhere finishes the
 * activity and returns to whatever started it.
 */
package tw.com.peltanor.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class AppTutorialActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setPadding(48, 48, 48, 48);
        text.setText("左右滑動或點選下方圖示切換頁面，\n再點一次目前的圖示可暫停該頁。\n\n點一下畫面即可開始使用。");
        text.setOnClickListener(v -> finish());
        setContentView(text);
    }
}

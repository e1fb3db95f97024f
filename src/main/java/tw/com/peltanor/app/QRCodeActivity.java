package tw.com.peltanor.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.zxing.Result;

import common.LogUtils;

import tw.com.peltanor.ecom.R;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QRCodeActivity extends Activity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView codeScannerView;
    private String codeType;
    private String host;

    @Override
    public void handleResult(@NonNull Result rawResult) {
        LogUtils.log("QRcode URL", rawResult.getText());
        LogUtils.log("QRCode Format", rawResult.getBarcodeFormat().toString());
        String page = "https://" + host;
        String url = page + rawResult.getText();
        if (rawResult.getBarcodeFormat().toString().equals("QR_CODE") && Uri.parse(page).getAuthority().equals(Uri.parse(url).getAuthority())) {
            setResult(RESULT_OK, new Intent().putExtra("QR_CODE_URL", url));
            finish();
        } else {
            Toast.makeText(this, getString(R.string.qrcode_error), Toast.LENGTH_SHORT).show();
        }
        // Resumes the preview so scanning continues after a rejected code.
        codeScannerView.resumeCameraPreview(this);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        codeScannerView = new ZXingScannerView(this);
        codeType = getIntent().getStringExtra("QRCODE_TYPE");
        host = getIntent().getStringExtra("QRCODE_URL");
        setContentView(codeScannerView);
    }

    @Override
    public void onPause() {
        super.onPause();
        codeScannerView.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        codeScannerView.setResultHandler(this);
        codeScannerView.startCamera();
    }
}

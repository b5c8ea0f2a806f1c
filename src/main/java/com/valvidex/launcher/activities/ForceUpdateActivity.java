package com.valvidex.launcher.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valvidex.game.R;

/** Tells the player a newer launcher is required; its button opens the APK URL. */
public class ForceUpdateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_force_update);
        String apkUrl = getIntent().getStringExtra("extra_apk_url");
        String versionName = getIntent().getStringExtra("extra_remote_version_name");
        int versionCode = getIntent().getIntExtra("extra_remote_version_code", 0);

        ((TextView) findViewById(R.id.tv_update_title)).setText("Cần cập nhật ứng dụng");
        ((TextView) findViewById(R.id.tv_update_desc)).setText("Đã có bản " + versionName + " (" + versionCode
                + "). Hãy cài bản mới để tiếp tục chơi.");
        Button download = findViewById(R.id.btn_download_apk);
        download.setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
            } catch (Exception e) {
                Toast.makeText(this, "Không mở được liên kết", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The launcher cannot be used until it is updated, so back leaves the app.
        finishAffinity();
    }
}

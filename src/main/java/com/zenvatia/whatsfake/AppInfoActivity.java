/*
 * Shows app information: the installed version name read from the package manager. It also has
 * entries that open the licences dialog, the privacy policy page in WebViewActivity and the change
 * log dialog.
 */
package com.zenvatia.whatsfake;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenvatia.whatsfake.fragments.ChangeLogDialog;

public class AppInfoActivity extends BaseAdActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_info);
        findViewById(R.id.llLicences).setOnClickListener(this);
        findViewById(R.id.ibBack).setOnClickListener(this);
        findViewById(R.id.tvAppInfo).setOnClickListener(this);
        findViewById(R.id.llPrivacyPolicy).setOnClickListener(this);
        findViewById(R.id.llChangelog).setOnClickListener(this);
        TextView versionView = (TextView) findViewById(R.id.tvVersion);
        // If the package lookup fails, the version text keeps its layout value and the error is
        // only logged.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionView.setText("version " + packageInfo.versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llLicences:
                showLicencesDialog();
                break;
            case R.id.ibBack:
            // The title closes the screen in the same way as the back button.
            case R.id.tvAppInfo:
                finish();
                break;
            case R.id.llPrivacyPolicy:
                // WebViewActivity receives the page address under URL and the screen title under
                // TITLE.
                Intent privacyPolicyIntent = new Intent(this, WebViewActivity.class);
                privacyPolicyIntent.putExtra("URL", "https://policy.example/privacy");
                privacyPolicyIntent.putExtra("TITLE", "Privacy Policy");
                startActivity(privacyPolicyIntent);
                break;
            case R.id.llChangelog:
                showChangeLogDialog();
                break;
        }
    }

    private void showChangeLogDialog() {
        ChangeLogDialog changeLogDialog = new ChangeLogDialog();
        changeLogDialog.show(getSupportFragmentManager(), ChangeLogDialog.class.getSimpleName());

    }

    public void showLicencesDialog() {
        // Builds the licences dialog from the notices raw resource and adds the app's own licence.
        de.psdev.licensesdialog.LicensesDialog.Builder aboutDialog = new de.psdev.licensesdialog.LicensesDialog.Builder(this);
        aboutDialog.setNotices(R.raw.license_info).setIncludeOwnLicense(true).build().show();
    }

}

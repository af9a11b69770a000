// Stand-in for the Facebook SDK's login screen (Facebook's app and servers are absent here):
// asks for the Facebook account's e-mail and returns a new access token for it.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.facebook.login.LoginBehavior;

public class FacebookActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getSerializableExtra("login_behavior") == LoginBehavior.DEVICE_AUTH
                ? "Facebook device login" : "Facebook login");

        EditText email = new EditText(this);
        email.setId(android.R.id.edit);
        email.setHint("E-mail");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        Button ok = new Button(this);
        ok.setId(android.R.id.button1);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            String address = email.getText().toString().trim();
            if (!address.isEmpty()) {
                // Every permission asked for is granted, with none declined; on Facebook the user
                // can decline some of them.
                AccessToken token = new AccessToken(address, getIntent().getStringArrayListExtra("permissions"));
                setResult(RESULT_OK, new Intent().putExtra("access_token", token.getToken()));
                finish();
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(email);
        layout.addView(ok);
        setContentView(layout);
    }
}

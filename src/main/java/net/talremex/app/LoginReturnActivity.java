package net.talremex.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Receives the link back from the account sign-in and returns to the gate.
 */
public final class LoginReturnActivity extends Activity {

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);

        Account.received(this, getIntent() == null ? null : getIntent().getData());

        // Bring the gate back to the front and close this screen.
        Intent go = new Intent(this, GateActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(go);
        finish();
    }
}

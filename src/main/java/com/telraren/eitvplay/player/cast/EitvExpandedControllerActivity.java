package com.telraren.eitvplay.player.cast;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telraren.eitvplay.player.EitvPlayerActivity;
import com.telraren.pekplay.R;

import session.SessionManager;

/**
 * The cast controls the Cast framework opens from its notification. Leaving them returns to the
 * player, which then goes back to the portal (returnToPortal).
 */
public class EitvExpandedControllerActivity extends AppCompatActivity {
    /**
     * Static so the player can read it without an intent extra. It is only set here, never cleared
     * here.
     */
    public static boolean returnToPortal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(String.format("%s: %s", getString(R.string.broadcasting_to), SessionManager.getInstance().getDeviceName()));
        setContentView(text);
    }

    @Override
    public void onBackPressed() {
        returnToPortal = true;
        // The player is started before this screen finishes, so leaving returns to it.
        startActivity(new Intent(this, EitvPlayerActivity.class));
        finish();
    }
}

package com.evvelia.goons.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import com.evvelia.goons.R;
import com.evvelia.goons.fragment.EmailLoginFragment;
import com.evvelia.goons.fragment.SplashFragment;
import com.evvelia.goons.util.DBHelper;

// Shows a splash screen, then the email login fragment if there is no auth data, and otherwise the manager activity.
public class LaunchActivity extends AppCompatActivity {

    FrameLayout holder;
    FrameLayout loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        holder = (FrameLayout) findViewById(R.id.activity_launch_fragment_holder);
        loading = (FrameLayout) findViewById(R.id.activity_launch_loading);

        // The splash is added only on first creation. After recreation, the fragment manager
        // restores whatever fragment was showing.
        if (savedInstanceState == null) {
            SplashFragment splashFragment = new SplashFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.activity_launch_fragment_holder, splashFragment);
            fragmentTransaction.commit();
        }

        final Handler handler = new Handler();
        // With no session, the login fragment replaces the splash after 2500 ms, if the splash is
        // still what the holder shows (after a rotation the restored login or sign-up screen stays).
        // If the app was left by then, the commit comes after the state was saved; a splash
        // restored from that state is replaced again. With a session, the authenticated references
        // are built and cleanUp runs before the manager activity starts after 500 ms.
        if (DBHelper.rootRef.getAuth() == null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!(getSupportFragmentManager().findFragmentById(R.id.activity_launch_fragment_holder) instanceof SplashFragment)) {
                        return;
                    }
                    EmailLoginFragment emailLoginFragment = new EmailLoginFragment();
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.activity_launch_fragment_holder, emailLoginFragment);
                    fragmentTransaction.commitAllowingStateLoss();
                }
           }, 2500);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DBHelper.initializeAuthenticatedOnlyReferences();
                    DBHelper.cleanUp(LaunchActivity.this);
                    showManagerActivity();
                }

            }, 500);
        }
    }

    private void showLoginFragment() {
        EmailLoginFragment loginFragment = new EmailLoginFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.activity_launch_fragment_holder, loginFragment);
        fragmentTransaction.commit();
    }

    // The launch activity finishes as it hands over, so Back from the manager leaves the app.
    public void showManagerActivity() {
        Intent intent = new Intent(this, ManagerActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Shows the overlay and disables the holder. hideLoadingScreen reverses both, and INVISIBLE
     * keeps the overlay's layout space.
     */
    public void showLoadingScreen(){
        loading.setVisibility(FrameLayout.VISIBLE);
        holder.setEnabled(false);
    }

    public void hideLoadingScreen(){
        loading.setVisibility(FrameLayout.INVISIBLE);
        holder.setEnabled(true);
    }
}

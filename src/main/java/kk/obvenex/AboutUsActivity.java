/*
 * Shows the about screen with a share button and two social buttons, and finishes itself with
 * result 1234 when it is paused for any other reason. onStart and every pause set shouldFinish to
 * true. Each button handler and the home action clear it just before their call, so the pause that
 * follows opening another screen, or finishing through home, does not set 1234.
 */
package kk.obvenex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.inno.imagelockerpro.R;

import kk.androidutils.StoreUtils;

public class AboutUsActivity extends BaseActivity {

    /**
     * True means the next pause finishes this screen with result 1234.
     */
    private boolean shouldFinish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_us_activity);

        Toolbar toolBar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolBar);
        setupActionBar(getSupportActionBar());
        setTitle(getString(R.string.about));

        Button shareButton = (Button) findViewById(R.id.share_but);
        Button facebookButton = (Button) findViewById(R.id.facebook_but);
        Button twitterButton = (Button) findViewById(R.id.twitter_but);

        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cleared before leaving for the share screen, so that pause keeps this screen
                // alive.
                shouldFinish = false;
                StoreUtils.shareText(AboutUsActivity.this, getString(R.string.share_app_msg));
            }

        });
        facebookButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                shouldFinish = false;
                StoreUtils.facebookLikeUs(AboutUsActivity.this, "https://facebook.example/examplestudio");
            }

        });
        twitterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                shouldFinish = false;
                StoreUtils.twitterFollowUs(AboutUsActivity.this, "https://twitter.example/examplestudio");
            }

        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Cleared so the pause caused by finish() leaves the result unset instead of 1234.
                shouldFinish = false;
                finish();
                break;

            default:
                break;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause the handlers did not clear first, such as pressing home or switching apps,
        // ends this screen with 1234.
        if (shouldFinish) {
            setResult(1234, new Intent());
            finish();
        }
        // Re-armed after every pause, so returning from a share target and leaving again still
        // finishes.
        shouldFinish = true;

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Armed on each start, so the first pause after becoming visible finishes unless a handler
        // clears it.
        shouldFinish = true;
    }
}

/*
 * Base for the app's activities. setupActionBar turns on the home/up button and the title.
 * onCreate forces the overflow menu to appear in the action bar.
 */
package kk.obvenex;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewConfiguration;

import java.lang.reflect.Field;

public class BaseActivity extends AppCompatActivity {
    public void setupActionBar(ActionBar actionBar) {
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
    }
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Setting the framework's private sHasPermanentMenuKey to false makes it treat the
            // device as having no hardware menu key. If the reflection fails, the exception is
            // ignored and the default stays.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }
    }
}

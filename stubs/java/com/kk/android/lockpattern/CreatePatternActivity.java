package com.kk.android.lockpattern;

/*
 * Stand-in for the maker's lock-pattern library (the create screen), written from the app's
 * calls; not the original.
 */

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

/**
 * The user draws a new pattern (at least LockPatternActivity.MIN_CELLS dots) and then again to
 * confirm. On a match the pattern goes back as RESULT_OK with the char[] in
 * LockPatternActivity.EXTRA_PATTERN; back or the up arrow ends with RESULT_CANCELED.
 */
public class CreatePatternActivity extends AppCompatActivity {
	private static final String STATE_FIRST_PATTERN = "lockpattern_first_pattern";

	private LockPatternView patternView;
	private TextView messageView;
	private char[] firstPattern;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lockpattern_create_activity);
		setSupportActionBar((Toolbar) findViewById(R.id.my_awesome_toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState != null) {
			firstPattern = savedInstanceState.getCharArray(STATE_FIRST_PATTERN);
		}
		messageView = (TextView) findViewById(R.id.lockpattern_message);
		messageView.setText(firstPattern == null ? R.string.lockpattern_draw_new : R.string.lockpattern_confirm);
		patternView = (LockPatternView) findViewById(R.id.lockpattern_view);
		patternView.setOnPatternListener(new LockPatternView.OnPatternListener() {

			@Override
			public void onPatternStart() {
			}

			@Override
			public void onPatternDetected(List<Integer> cells) {
				patternDrawn(cells);
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putCharArray(STATE_FIRST_PATTERN, firstPattern);
	}

	private void patternDrawn(List<Integer> cells) {
		if (cells.size() < LockPatternActivity.MIN_CELLS) {
			messageView.setText(R.string.lockpattern_too_short);
			patternView.showWrongPattern();
			return;
		}
		char[] pattern = LockPatternView.toChars(cells);
		if (firstPattern == null) {
			firstPattern = pattern;
			messageView.setText(R.string.lockpattern_confirm);
			patternView.clearPattern();
		} else if (Arrays.equals(firstPattern, pattern)) {
			setResult(RESULT_OK, new Intent().putExtra(LockPatternActivity.EXTRA_PATTERN, pattern));
			finish();
		} else {
			firstPattern = null;
			messageView.setText(R.string.lockpattern_mismatch);
			patternView.showWrongPattern();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
}

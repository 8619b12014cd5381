package com.kk.android.lockpattern;

/*
 * Stand-in for the maker's lock-pattern library (the compare screen), written from the app's
 * calls; not the original.
 */

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

/**
 * Started with ACTION_COMPARE_PATTERN and the saved pattern (char[]) in EXTRA_PATTERN. A drawing of
 * fewer than MIN_CELLS dots is refused and not counted; a wrong one counts an attempt and calls
 * patternFailed; the right one calls patternSuccess.
 */
public class LockPatternActivity extends AppCompatActivity {
	public static final String ACTION_COMPARE_PATTERN = LockPatternActivity.class.getName() + ".compare_pattern";
	public static final String EXTRA_PATTERN = LockPatternActivity.class.getName() + ".pattern";

	static final int MIN_CELLS = 4;
	private static final String STATE_ATTEMPTS = "lockpattern_attempts";

	private LockPatternView patternView;
	private TextView messageView;
	private int attempts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lockpattern_activity);
		setSupportActionBar((Toolbar) findViewById(R.id.my_awesome_toolbar));
		if (savedInstanceState != null) {
			attempts = savedInstanceState.getInt(STATE_ATTEMPTS);
		}
		messageView = (TextView) findViewById(R.id.lockpattern_message);
		messageView.setText(R.string.lockpattern_draw_to_unlock);
		patternView = (LockPatternView) findViewById(R.id.lockpattern_view);
		patternView.setOnPatternListener(new LockPatternView.OnPatternListener() {

			@Override
			public void onPatternStart() {
				messageView.setText(R.string.lockpattern_release_when_done);
			}

			@Override
			public void onPatternDetected(List<Integer> cells) {
				checkPattern(cells);
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_ATTEMPTS, attempts);
	}

	private void checkPattern(List<Integer> cells) {
		if (cells.size() < MIN_CELLS) {
			messageView.setText(R.string.lockpattern_too_short);
			patternView.showWrongPattern();
			return;
		}
		char[] expected = getIntent().getCharArrayExtra(EXTRA_PATTERN);
		if (Arrays.equals(expected, LockPatternView.toChars(cells))) {
			messageView.setText(R.string.lockpattern_draw_to_unlock);
			if (!patternSuccess()) {
				// Not done yet (the subclass is waiting for something), so the user may draw again.
				patternView.clearPattern();
			}
		} else {
			attempts++;
			messageView.setText(R.string.lockpattern_wrong);
			patternView.showWrongPattern();
			patternFailed(attempts);
		}
	}

	/** Called after each wrong drawing with the number of wrong drawings so far. */
	public void patternFailed(int attempts) {
	}

	/** Called when the right pattern is drawn; returns true when the screen is done. */
	public boolean patternSuccess() {
		setResult(RESULT_OK);
		finish();
		return true;
	}
}

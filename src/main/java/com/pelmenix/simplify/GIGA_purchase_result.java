/*
 * Shows the outcome of a purchase from the result extra, with "0" meaning success and "1" failure,
 * then closes itself after about three seconds or when the done button is tapped. The timer is
 * kept in a field so onDestroy can cancel it.
 */
package com.pelmenix.simplify;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mellaren.R;

import java.util.Objects;

public class GIGA_purchase_result extends AppCompatActivity {
	private CountDownTimer resultTimer;

	@Override
	protected void onDestroy() {
		// Cancelling here stops the countdown once the screen is destroyed.
		if (resultTimer != null) {
			resultTimer.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_giga_purchase_result);
		Objects.requireNonNull(getSupportActionBar()).hide();

		final TextView giga_status_title = (TextView) findViewById(R.id.giga_status_title);
		TextView giga_status_description = (TextView) findViewById(R.id.giga_status_description);
		final Button btn_giga_done = (Button) findViewById(R.id.btn_giga_done);
		ImageView iv_result = (ImageView) findViewById(R.id.iv_result);

		String result = this.getIntent().getExtras().getString("result");

		// Any other value leaves the layout's default title, text and image.
		if (result.equals("0")) {
			giga_status_title.setText(getString(R.string.purchase_giga_sucess_title));
			giga_status_description.setText(getString(R.string.purchase_giga_success_msg));
			iv_result.setImageResource(R.drawable.asset_13_4_x);

		}
		else if (result.equals("1")) {

			giga_status_title.setText(getString(R.string.error_title));
			giga_status_description.setText(getString(R.string.purchase_giga_failed_msg));
			iv_result.setImageResource(R.drawable.asset_14_4_x);
		}

		final CountDownTimer timer = new CountDownTimer(3000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				// Integer division shows whole seconds left; for example, 2400 ms left gives 2.
				btn_giga_done.setText(getString(R.string.btndone) + "  (" + millisUntilFinished / 1000 + ")");
			}

			@Override
			public void onFinish() {
				GIGA_purchase_result.this.finish();
			}
		};

		timer.start();
		resultTimer = timer;
		btn_giga_done.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				timer.cancel();
				GIGA_purchase_result.this.finish();
			}
		});

	}

	/**
	 * Back presses are ignored; only the timer or the done button close this screen.
	 */
	@Override
	public void onBackPressed() {

	}
}

/*
 * Builder copies its settings into a new ActionSheet and adds it over android.R.id.content.
 * onCreateView then builds the buttons, tagging each with its index (-1 for cancel), and onClick
 * sends every tap to dismiss.
 */
package com.baoyz.actionsheet;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A stand-in for baoyz's ActionSheet (served by no registry here). A support Fragment laid over
 * the activity's content: a dimmed screen with the buttons at its bottom, the cancel button last.
 * A tap on a button reports its index to onOtherButtonClick; every close reports onDismiss, with
 * isCancel true for the cancel button or a tap outside (when allowed).
 */
public class ActionSheet extends Fragment implements View.OnClickListener {

	private static final int CANCEL_INDEX = -1;

	private String cancelButtonTitle;
	private String[] otherButtonTitles;
	private boolean cancelableOnTouchOutside;
	private ActionSheetListener listener;
	private boolean isCancel = true;

	public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
		return new Builder(fragmentManager);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Context context = getActivity();
		FrameLayout background = new FrameLayout(context);
		background.setBackgroundColor(0x88000000);
		background.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cancelableOnTouchOutside) {
					dismiss();
				}
			}
		});
		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundColor(0xFFEEEEEE);
		panel.setClickable(true);
		for (int i = 0; i < otherButtonTitles.length; i++) {
			panel.addView(createButton(context, otherButtonTitles[i], i));
		}
		panel.addView(createButton(context, cancelButtonTitle, CANCEL_INDEX));
		background.addView(panel, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM));
		return background;
	}

	private Button createButton(Context context, String title, int index) {
		Button button = new Button(context);
		button.setText(title);
		button.setTag(index);
		button.setOnClickListener(this);
		return button;
	}

	@Override
	public void onClick(View v) {
		int index = (Integer) v.getTag();
		if (index != CANCEL_INDEX) {
			isCancel = false;
			if (listener != null) {
				listener.onOtherButtonClick(this, index);
			}
		}
		dismiss();
	}

	public void dismiss() {
		getFragmentManager().beginTransaction().remove(this).commit();
		if (listener != null) {
			listener.onDismiss(this, isCancel);
		}
	}

	public static class Builder {

		private FragmentManager fragmentManager;
		private String cancelButtonTitle;
		private String[] otherButtonTitles;
		private boolean cancelableOnTouchOutside;
		private ActionSheetListener listener;

		public Builder(FragmentManager fragmentManager) {
			this.fragmentManager = fragmentManager;
		}

		public Builder setCancelButtonTitle(String title) {
			cancelButtonTitle = title;
			return this;
		}

		public Builder setOtherButtonTitles(String... titles) {
			otherButtonTitles = titles;
			return this;
		}

		public Builder setCancelableOnTouchOutside(boolean cancelable) {
			cancelableOnTouchOutside = cancelable;
			return this;
		}

		public Builder setListener(ActionSheetListener listener) {
			this.listener = listener;
			return this;
		}

		public void show() {
			ActionSheet actionSheet = new ActionSheet();
			actionSheet.cancelButtonTitle = cancelButtonTitle;
			actionSheet.otherButtonTitles = otherButtonTitles;
			actionSheet.cancelableOnTouchOutside = cancelableOnTouchOutside;
			actionSheet.listener = listener;
			fragmentManager.beginTransaction()
					.add(android.R.id.content, actionSheet, "actionSheet").commit();
		}
	}

	public static interface ActionSheetListener {

		void onDismiss(ActionSheet actionSheet, boolean isCancel);

		void onOtherButtonClick(ActionSheet actionSheet, int index);
	}
}

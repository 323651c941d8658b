/*
 * Dialog fragment that asks for a page number and announces it on the EventBus as a
 * GoToBookPageNumberEvent. newInstance packs the title, button label, hint, optional prefilled
 * text, page count and current page into the arguments bundle. onCreateDialog builds the alert
 * from those arguments, and the positive button's onClick checks the entry before posting. An
 * entry that is empty, not all digits or too large for an int only shows a toast.
 */
package com.mirero.eyesfreereader;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mirero.eyesfreereader.Events.GoToBookPageNumberEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * A simple {@link DialogFragment} that asks for a page number to jump to.
 */
public class GoToPageDialog extends DialogFragment implements DialogInterface.OnClickListener {

  public static final String ARG_DIALOG_TITLE = "arg_dialog_title";
  public static final String ARG_POSITIVE_BUTTON_LABEL = "arg_positive_button_label";
  public static final String ARG_EDIT_HINT = "arg_edit_hint";
  public static final String ARG_CURRENT_PAGE = "arg_current_page";
  public static final String ARG_PAGE_COUNT = "arg_page_count";
  public static final String ARG_DEFAULT_EDIT_TEXT = "arg_default_edit_text";
  /**
   * Set in onCreateDialog and read in onClick, so onClick relies on the dialog having been built
   * first.
   */
  EditText mPageNumberEdit;

  @Override
  @NonNull
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final Bundle args = getArguments();

    View dialogContent = getActivity().getLayoutInflater().inflate(R.layout.dialog_go_to_page, null);

    mPageNumberEdit = (EditText) dialogContent.findViewById(R.id.dialog_go_to_page_number_edit);
    mPageNumberEdit.setHint(args.getString(ARG_EDIT_HINT));

    int pageCount = getArguments().getInt(ARG_PAGE_COUNT);
    int currentPageNumber = getArguments().getInt(ARG_CURRENT_PAGE);

    TextView currentPageTextView = (TextView) dialogContent.findViewById(R.id.dialog_go_to_current_page);
    // For current page 3 of 10, this shows the current_page text followed by "3 / 10".
    currentPageTextView.setText(getString(R.string.current_page) + currentPageNumber + " / " + pageCount);

    String defaultEditText = args.getString(ARG_DEFAULT_EDIT_TEXT);
    // A null default leaves the field empty so the hint shows.
    if (defaultEditText != null) {
      mPageNumberEdit.setText(defaultEditText);
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder
            .setView(dialogContent)
            .setTitle(args.getString(ARG_DIALOG_TITLE))
            .setPositiveButton(args.getString(ARG_POSITIVE_BUTTON_LABEL), this)
            .setNegativeButton(R.string.cancel, null);

    return builder.create();
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    String pageNumber = mPageNumberEdit.getText().toString();

    // isDigitsOnly rejects signs, spaces and decimal points, so "-2" and "2.5" both fail here; it
    // places no limit on the length.
    if (TextUtils.isEmpty(pageNumber) || !TextUtils.isDigitsOnly(pageNumber)) {
      Utils.showToast(getString(R.string.enter_valid_page_numer), Toast.LENGTH_SHORT);
      return;
    }

    // A digits-only string can still overflow an int: "99999999999" makes Integer.valueOf throw
    // NumberFormatException, which reaches the catch and shows the same toast.
    try {
      GoToBookPageNumberEvent event = new GoToBookPageNumberEvent(Integer.valueOf(pageNumber));

      EventBus.getDefault().post(event);
    } catch (NumberFormatException e) {
      Utils.showToast(R.string.enter_valid_page_numer, Toast.LENGTH_SHORT);
    }

  }

  /**
   * Creates a new instance of {@link GoToPageDialog}.
   */
  public static GoToPageDialog newInstance(String dialogTitle, String positiveButtonLabel,
                                           String editHint, @Nullable String defaultEditText,
                                           int pageCount, int currentPage) {
    // A null defaultEditText is stored as it is; onCreateDialog checks for it.
    Bundle args = new Bundle();
    args.putString(ARG_DIALOG_TITLE, dialogTitle);
    args.putString(ARG_POSITIVE_BUTTON_LABEL, positiveButtonLabel);
    args.putString(ARG_EDIT_HINT, editHint);
    args.putString(ARG_DEFAULT_EDIT_TEXT, defaultEditText);
    args.putInt(ARG_PAGE_COUNT, pageCount);
    args.putInt(ARG_CURRENT_PAGE, currentPage);
    GoToPageDialog fragment = new GoToPageDialog();
    fragment.setArguments(args);
    return fragment;
  }

}

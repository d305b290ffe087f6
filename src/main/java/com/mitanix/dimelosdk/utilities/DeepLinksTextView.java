/*
 * Finds deep links, meaning any scheme followed by "://", in a TextView's text and makes each one
 * tappable. gatherLinksForTextViewAsync reads the text, gatherLinksForTextView rebuilds the shared
 * linkableText and listOfLinks fields through gatherLinks, and the spanned result is then set back
 * on the view.
 */
package com.mitanix.dimelosdk.utilities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.mitanix.dimelosdk.helpers.DimeLog;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeepLinksTextView {
	private ArrayList<Hyperlink> listOfLinks = new ArrayList<>();
	private SpannableString linkableText;
	private final Pattern deepLinksPattern;

	public DeepLinksTextView() {
		this.deepLinksPattern = Pattern.compile("([A-Za-z0-9]+([_\\\\.\\\\-]?[a-zA-Z0-9]+):\\/\\/[^ ,''>\\]\\)\\r\\n]*[^\\. ,''>\\]\\)\\r\\n])");
	}

	public void gatherLinksForTextViewAsync(final TextView textView) {
		// The matching runs in the background and only the finished SpannableString is set on the
		// view, in onPostExecute on the main thread.
		AsyncTask<Void, Void, SpannableString> asyncTask = new AsyncTask<Void, Void, SpannableString>() {
			@Override
			protected SpannableString doInBackground(Void... params) {
				return gatherLinksForTextView(textView.getText().toString());
			}

			@Override
			protected void onPostExecute(SpannableString linkedText) {
				textView.setText(linkedText);
			}
		};

		asyncTask.execute();
	}

	private SpannableString gatherLinksForTextView(String text) {
		linkableText = new SpannableString(text);
		// Cleared first so spans found in an earlier text are not applied again to this one.
		listOfLinks.clear();
		gatherLinks();

		// Start and end come from Matcher, with end exclusive, so each span covers exactly the
		// matched characters.
		for (Hyperlink linkSpec : listOfLinks)
			linkableText.setSpan(linkSpec.span, linkSpec.start, linkSpec.end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		return linkableText;
	}

	private void gatherLinks() {
		Matcher matcher = deepLinksPattern.matcher(linkableText);
		while (matcher.find()) {
			final int start = matcher.start();
			final int end = matcher.end();
			Hyperlink spec = new Hyperlink();
			spec.textSpan = linkableText.subSequence(start, end);
			// Each span keeps its own spec, so a tap opens exactly the matched text as an
			// ACTION_VIEW URI.
			spec.span = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					try {
						// The matched text itself is the URI. An unhandled scheme is only logged.
						widget.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(spec.textSpan.toString())));
					} catch (ActivityNotFoundException e) {
						DimeLog.d("Please configure your deeplink (AndroidManifest)");
					}
				}
			};
			spec.start = start;
			spec.end = end;
			listOfLinks.add(spec);
		}
	}

	class Hyperlink {
		CharSequence textSpan;
		ClickableSpan span;
		int start;
		int end;
	}

}

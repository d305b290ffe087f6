package com.mitanix.dimelosdk.utilities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.Spanned;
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
    private final Pattern deepLinksPattern = Pattern.compile("([A-Za-z0-9]+([_\\\\.\\\\-]?[a-zA-Z0-9]+):\\/\\/[^ ,''>\\]\\)\\r\\n]*[^\\. ,''>\\]\\)\\r\\n])");

    public void gatherLinksForTextViewAsync(final TextView textView) {
        new AsyncTask<Void, Void, SpannableString>() {
            @Override
            protected SpannableString doInBackground(Void... x) {
                return gatherLinksForTextView(textView.getText().toString());

            }

            @Override
            protected void onPostExecute(SpannableString results) {
                textView.setText(results);
            }

        }.execute();
    }

    private SpannableString gatherLinksForTextView(String text) {
        linkableText = new SpannableString(text);
        gatherLinks();
        for (Hyperlink linkSpec : listOfLinks) {
            // INCLUSIVE_INCLUSIVE lets a span grow over text inserted at either edge.
            linkableText.setSpan(linkSpec.span, linkSpec.start, linkSpec.end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return linkableText;
    }

    private void gatherLinks() {
        Matcher m = deepLinksPattern.matcher(linkableText);
        while (m.find()) {
            int start = m.start();
            int end = m.end();
            final Hyperlink spec = new Hyperlink();
            spec.textSpan = linkableText.subSequence(start, end);

            spec.span = new ClickableSpan() {
                public void onClick(View textView) {
                    try {
                        textView.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(spec.textSpan.toString())));
                    } catch (ActivityNotFoundException e) {
                        // A scheme that no app handles is only logged.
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

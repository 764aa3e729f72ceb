/*
 * Shows the FAQ string resource as HTML in a TextView, with tappable links.
 */
package ru.elrodor.prison2.enter;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import ru.elrodor.prison2.R;

public class FaqActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faq);

        TextView text = (TextView) findViewById(R.id.faq_text);

        String htmlTaggedString = getString(R.string.faq);
        // fromHtml turns the resource's tags into spans, including the URL spans that
        // LinkMovementMethod responds to.
        Spanned textSpan = Html.fromHtml(htmlTaggedString);

        text.setMovementMethod(LinkMovementMethod.getInstance()); // Ссылки кликабельны
        text.setText(textSpan);
    }

}

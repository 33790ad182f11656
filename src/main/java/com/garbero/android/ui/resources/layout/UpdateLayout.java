/*
 * Builds the update screen in code and returns it from getContentView: a vertical root split
 * between a scrolling body and a bottom row of two buttons. The body stacks an intro line, then
 * label/value rows for version, link and changelog, then a warning line. Views meant to show
 * update details carry ids and parenthesized placeholder text. No click listeners are set on the
 * buttons here.
 */
package com.garbero.android.ui.resources.layout;

import static android.view.ViewGroup.LayoutParams.FILL_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static android.widget.LinearLayout.VERTICAL;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garbero.android.ui.resources.ResourceManager;

public class UpdateLayout extends BaseLayout {

    public UpdateLayout(Context context, ResourceManager mgr) {
        super(context, mgr);
    }

    @Override
    public View getContentView() {
        // Each call builds a new tree; nothing is kept in fields between calls.
        LinearLayout root = new LinearLayout(context);
        root.setLayoutParams(lp(FILL_PARENT, FILL_PARENT));
        root.setBackgroundColor(color("background_secondary"));
        root.setOrientation(VERTICAL);

        ScrollView scrollView = new ScrollView(context);
        root.addView(scrollView, lp(FILL_PARENT, 0, 80));

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(VERTICAL);
        // mainLayout is the ScrollView's only child, and every body row is added to it in
        // top-to-bottom order.
        scrollView.addView(mainLayout, lp(FILL_PARENT, 0, 80));

        TextView tv = new TextView(context);
        tv.setId(id("update_introText"));
        // Placeholder text, as with the version, link and warning views; each has its own id.
        tv.setText("(Intro text)");
        tv.setTextSize(18);
        tv.setTextColor(color("text_secondary"));
        tv.setGravity(Gravity.FILL_VERTICAL | Gravity.CENTER_HORIZONTAL);
        mainLayout.addView(tv, lp(FILL_PARENT, WRAP_CONTENT, 0, dip(10), 0, dip(10)));

        // Info rows are horizontal LinearLayouts (the default orientation), with the label first
        // and its value beside it.
        LinearLayout versionLayout = new LinearLayout(context);
        versionLayout.setId(id("update_version_layout"));
        versionLayout.setPadding(dip(4), dip(4), dip(4), dip(4));
        mainLayout.addView(versionLayout, lp(FILL_PARENT, WRAP_CONTENT));

        TextView versionLabel = new TextView(context);
        versionLabel.setId(id("update_version_label"));
        versionLabel.setText(string("update_version"));
        versionLabel.setTextSize(16);
        versionLabel.setTextColor(color("text_secondary"));
        // Right alignment pushes each label toward the value next to it.
        versionLabel.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        versionLayout.addView(versionLabel, lp(0, WRAP_CONTENT, 30));

        TextView version = new TextView(context);
        version.setId(id("update_version"));
        version.setText("(Version)");
        version.setTextColor(color("text_secondary"));
        versionLayout.addView(version, lp(0, WRAP_CONTENT, 70, dip(10), 0, 0, 0));

        LinearLayout linkLayout = new LinearLayout(context);
        linkLayout.setId(id("update_link_layout"));
        linkLayout.setPadding(dip(4), dip(4), dip(4), dip(4));
        mainLayout.addView(linkLayout, lp(FILL_PARENT, WRAP_CONTENT));

        TextView linkLabel = new TextView(context);
        linkLabel.setId(id("update_link_label"));
        linkLabel.setText(string("update_link"));
        linkLabel.setTextSize(16);
        linkLabel.setTextColor(color("text_secondary"));
        linkLabel.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        linkLayout.addView(linkLabel, lp(0, WRAP_CONTENT, 30));

        TextView link = new TextView(context);
        link.setId(id("update_link"));
        link.setText("(Link)");
        link.setTextColor(color("text_secondary"));
        link.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        linkLayout.addView(link, lp(0, WRAP_CONTENT, 70, dip(10), 0, 0, 0));

        LinearLayout changelogLayout = new LinearLayout(context);
        changelogLayout.setId(id("update_changelog_layout"));
        changelogLayout.setGravity(Gravity.FILL_VERTICAL);
        changelogLayout.setPadding(dip(4), dip(4), dip(4), dip(4));
        // The changelog row is the only body row given FILL_PARENT height, and it is the one whose
        // value sits inside its own scroll view.
        mainLayout.addView(changelogLayout, lp(FILL_PARENT, FILL_PARENT));

        TextView changelogLabel = new TextView(context);
        changelogLabel.setId(id("update_changelog_label"));
        changelogLabel.setText(string("update_changelog"));
        changelogLabel.setTextSize(16);
        changelogLabel.setTextColor(color("text_secondary"));
        changelogLabel.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        changelogLayout.addView(changelogLabel, lp(0, WRAP_CONTENT, 30));

        ScrollView changelogScroll = new ScrollView(context);
        changelogScroll.setId(id("update_changelog_scroll"));
        // Wraps the changelog text so long content scrolls within the row instead of stretching
        // the body.
        changelogLayout.addView(changelogScroll, lp(0, FILL_PARENT, 70, dip(10), 0, 0, 0));

        TextView changelog = new TextView(context);
        changelog.setId(id("update_changelog"));
        changelog.setTextColor(color("text_secondary"));
        // Unlike the other value views, the changelog starts with no text.
        changelogScroll.addView(changelog, lp(WRAP_CONTENT, WRAP_CONTENT));

        TextView warning = new TextView(context);
        warning.setId(id("update_warningText"));
        warning.setText("(Warning)");
        warning.setTextSize(17);
        warning.setTextColor(color("text_secondary"));
        warning.setGravity(Gravity.FILL_VERTICAL | Gravity.CENTER_HORIZONTAL);
        // Added after the changelog row, so the warning is the last item of the scrolled body.
        mainLayout.addView(warning, lp(FILL_PARENT, WRAP_CONTENT, 0, dip(10), 0, dip(10)));

        LinearLayout buttonsLayout = new LinearLayout(context);
        // Added to root after the ScrollView, so the buttons sit below the scrolled body and never
        // scroll with it.
        root.addView(buttonsLayout, lp(FILL_PARENT, 0, 20));

        Button skipBtn = new Button(context);
        skipBtn.setId(id("update_skip_btn"));
        skipBtn.setText(string("update_skip_btn"));
        // Skip comes first and perform second in this horizontal row. Each button uses the same
        // name for its id and its label string.
        buttonsLayout.addView(skipBtn, lp(0, WRAP_CONTENT, 50));

        Button performBtn = new Button(context);
        performBtn.setId(id("update_perform_btn"));
        performBtn.setText(string("update_perform_btn"));
        buttonsLayout.addView(performBtn, lp(0, WRAP_CONTENT, 50));

        return root;
    }
}

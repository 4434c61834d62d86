/*
 * Builds the about screen: a version line read from the package manager, and a comma-separated
 * list of bundled library names. Each library name is a link that swaps the main content for a
 * TextFragment showing "license/<name>.txt", and the transaction is pushed on the back stack so
 * Back returns here.
 */
package com.evrimex.sayler.mediacenter.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.R;

public class AboutFragment extends BaseFragment {
    private static final String[] LIBRARIES = new String[] {
        "OpenSSL", "cURL", "libiconv", "libmicrohttpd",
        "libmodplug", "FFMPEG", "Lua", "PCRE",
        "TinyXML2", "SQLite3", "UnRAR", "uchardet",
        "libzip", "expat", "jansson",
    };

    @SuppressLint("DefaultLocale")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        TextView version = (TextView) view.findViewById(R.id.version);
        try {
            Context context = getActivity();
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Formats as "<versionName> build <versionCode>". If the package lookup fails, the
            // stack trace is printed and the layout's default text stays.
            version.setText(String.format("%s build %d", pi.versionName, pi.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView libraries = (TextView) view.findViewById(R.id.libraries);
        libraries.setVisibility(View.INVISIBLE);
        libraries.append(" "); /* Do NOT trim this empty space!!! */
        for (int i = 0; i < LIBRARIES.length; i++) {
            final String name = LIBRARIES[i];
            SpannableString link = new SpannableString(name);
            // The span covers the whole name, so any tap on it opens that library's licence.
            link.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    TextFragment fragment = TextFragment.newFragment("license/" + name + ".txt");
                    fragment.setTitle(name);
                    // The tag is the back-stack depth before the push, which gives each pushed
                    // screen a distinct tag.
                    String tag = Integer.toString(getFragmentManager().getBackStackEntryCount());
                    getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.animator.fragment_show, R.animator.fragment_hide,
                            R.animator.fragment_show, R.animator.fragment_hide)
                    .replace(R.id.main_content, fragment, tag).addToBackStack(tag).commit();
                }
            }, 0, LIBRARIES[i].length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            libraries.append(link);
            // No separator goes after the last name.
            if (i < LIBRARIES.length - 1) libraries.append(", ");
        }
        // Without LinkMovementMethod the TextView does not pass taps to ClickableSpans, and the
        // links would do nothing.
        libraries.setMovementMethod(LinkMovementMethod.getInstance());
        return view;
    }

    @Override
    public int getMenuId() {
        // Reports the navigation item that belongs to this screen.
        return R.id.nav_about;
    }

}

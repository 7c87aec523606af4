/*
 * Shows a WebView with JavaScript and built-in zoom enabled and ties a progress bar to its
 * loading. onCreateView wires both views: the chrome client shows the bar on each progress report
 * and hides it once loading reaches 100, and a plain WebViewClient keeps navigation inside this
 * WebView.
 */
package com.brinodex.polarh10ecganalysis;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

public class FragmentLocalHistoric extends Fragment {
    /**
     * Read from the optional argument bundle in onCreate and left null without one.
     */
    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener listener;

    WebView webView;

    private ProgressBar progressBar;

    public FragmentLocalHistoric() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString("param1");
            mParam2 = getArguments().getString("param2");
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_local_historic, container, false);

        webView = view.findViewById(R.id.webviewLocalHistoric);
        webView.loadUrl("");
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        progressBar = view.findViewById(R.id.progressBar1);
        // WebView reports progress from 0 to 100; the bar turns visible on every report, so a
        // later navigation shows it again until that load also reaches 100.
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int progress)
            {
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress*1000);
                progressBar.incrementProgressBy(progress);
                if(progress == 100)
                    progressBar.setVisibility(View.GONE);
            }
        });

        // With a client set, links the page follows load in this WebView instead of being handed
        // to another app.
        webView.setWebViewClient(new WebViewClient());

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface OnFragmentInteractionListener {
    }
}

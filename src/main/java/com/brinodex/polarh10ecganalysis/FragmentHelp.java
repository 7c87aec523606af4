/*
 * Builds the help screen around one WebView and a button that swaps the dashboard container to the
 * ECG fragment. onCreateView reads the server host from the default shared preferences and
 * configures the WebView. It then installs a client that routes matching links to outside apps and
 * handles page errors, and starts two loads in a row. The loadStage field is the state shared
 * between those loads and the error callback: it tells the callback whether a remote load is
 * pending, and resetting it makes each fallback happen once.
 */
package com.brinodex.polarh10ecganalysis;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.fragment.app.Fragment;

/**
 * Help screen. It shows the built-in help text at once, then tries the server page over https.
 * An HTTP error of that page brings back the built-in text; it never falls back to plain http.
 */
public class FragmentHelp extends  Fragment implements View.OnClickListener {

    /**
     * Filled from the optional argument bundle in onCreate; they stay null when the fragment is
     * created without arguments.
     */
    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener listener;

    WebView webView;
    Button ecgButton;
    /**
     * Host name for the remote help page, read from preferences in every onCreateView before any
     * load uses it.
     */
    private String cloudServer = "";

    public FragmentHelp() {
        // Required empty public constructor
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; only the ECG button registers this fragment as its
        // listener, so other ids fall to the empty default.
        switch (v.getId())
        {
            case R.id.button_ecg_analysis:
                openEcgFragment();
                break;

            default: break;
        }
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

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The default applies only when the preference is absent; a stored empty string passes
        // through, and the empty check in loadHttpsUrl then picks the same fixed default host.
        cloudServer = settings.getString("pref_app_cloudserver", "samplevendor.example");

        View view = inflater.inflate(R.layout.fragment_help, container, false);

        webView = view.findViewById(R.id.webviewHelp);

        ecgButton = view.findViewById(R.id.button_ecg_analysis);
        Button openEcgAnalysisButton = view.findViewById(R.id.button_ecg_analysis);
        openEcgAnalysisButton.setOnClickListener(this);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptEnabled(true);

        // Zoom ends up pinch-only: the later setBuiltInZoomControls(true) overrides the earlier
        // false, and the on-screen zoom buttons are hidden.
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // A wide viewport plus overview mode lays the page out at its own viewport width, then
        // zooms out so it fits the screen.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        webView.setInitialScale(0);
        webView.scrollTo(0, 0);

        // Returning true from either shouldOverrideUrlLoading keeps the WebView from loading the
        // link itself; false lets it navigate inside the WebView as usual.
        webView.setWebViewClient(new WebViewClient() {

            // WebView calls this request-based overload on API 24 and later; the string overload
            // below serves older platforms with the same routing, except that the profile link
            // there is matched by prefix.
            @Override
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                // The profile-link check must come first because that URL also contains the marker
                // text tested next; in the other order it would go to the generic external viewer.
                if (url.toString().equals("intent://instagram.com/samplevendor")) {
                    return openInstagram(Uri.parse("http://instagram.com/samplevendor"));
                } else if (url.toString().contains("samplevendor")) {
                    return openInExternalApp(url);
                }

                // Any URL without the marker text stays inside the WebView.
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if (url.startsWith("intent://instagram.com/samplevendor")) {
                    return openInstagram(Uri.parse("http://instagram.com/samplevendor"));
                } else if (uri.toString().contains("samplevendor")) {
                    return openInExternalApp(uri);
                }
                return false;
            }

            // Hands the URI to whatever app handles ACTION_VIEW; if none exists the exception is
            // swallowed and true is still returned, so the link is simply dropped.
            private boolean openInExternalApp(Uri uri) {
                try {
                    Intent urlIntent = new Intent(
                            Intent.ACTION_VIEW,
                            uri);
                    startActivity(urlIntent);
                } catch (ActivityNotFoundException ignored) {
                }
                return true;
            }

            // setPackage limits the intent to one fixed app package, so when that app is not
            // installed nothing opens. The fixed profile URL is opened whatever the clicked link
            // held.
            private boolean openInstagram(Uri profileUri) {
                try {
                    final Intent instagramIntent = new Intent(Intent.ACTION_VIEW, profileUri);
                    instagramIntent.setPackage("com.instagram.android");
                    startActivity(instagramIntent);
                } catch (ActivityNotFoundException ignored) {
                }

                return true;
            }


            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (errorResponse != null) {
                    int statusCode = errorResponse.getStatusCode();
                    String reasonPhrase = errorResponse.getReasonPhrase();
                }
                super.onReceivedHttpError(view, request, errorResponse);
                // Only an error of the page itself counts, not one of its images or icons.
                if (!request.isForMainFrame()) {
                    return;
                }
                // Fallback chain: https -> embedded html (plain http would let the network read or
                // change the page)
                if (loadStage == 1) {
                    // Resetting to 0 before reloading makes the fallback one-shot: a stage-1 error
                    // sets 0, so the stage-2 check below cannot fire in the same call, and a later
                    // error finds 0 and does nothing.
                    loadStage = 0;
                    loadHtmlContent();
                }

                // Stage 2 is the value onCreateView sets just before the https load, so errors of
                // that load land here.
                if (loadStage == 2)
                {
                    loadStage = 0;
                    loadHtmlContent();
                }
            }
        });

        // Stage 0 during the built-in load means no error raised by that load can trigger a reload
        // of it.
        loadStage = 0;
        loadHtmlContent();

        // The stage must be set before loadHttpsUrl, because the callback only falls back on a
        // non-zero stage; if the https page loads fine it simply replaces the built-in content.
        loadStage = 2;
        loadHttpsUrl();

        return view;
    }

    /**
     * The transaction replaces the container without adding to the back stack, so Back does not
     * return here; commit schedules the change rather than running it at once.
     */
    private void openEcgFragment() {
        FragmentECG fragmentECG = new FragmentECG();
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container_dashboard, fragmentECG).commit();
    }

    /**
     * 0 means no remote load awaits a fallback; 1 or 2 means one does, and a main-frame HTTP error
     * at either value brings back the built-in page.
     */
    int loadStage = 0;

    private void loadHttpUrl() {
        String url = "";
        if (!cloudServer.equals("")) {
            url = "http://" + cloudServer + "/polarh10/helpolarecganalysis.php";
        } else {
            url = "http://samplevendor.example/polarh10/helpolarecganalysis.php";
        }

        webView.getSettings().setJavaScriptEnabled(false);
        webView.loadUrl(url);
    }

    /**
     * Joins the preferred host with the fixed help path over https, or uses the default host when
     * the preference is an empty string.
     */
    private void loadHttpsUrl() {
        String url = "";
        if (!cloudServer.equals("")) {
            url = "https://" + cloudServer + "/polarh10/helpolarecganalysis.php";
        } else {
            url = "https://samplevendor.example/polarh10/helpolarecganalysis.php";
        }

        webView.loadUrl(url);
    }

    private void loadHtmlContent() {

        // Static markup with no scripts or external resources, so it renders without network
        // access.
        String htmlContent = "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                "\t<meta charset=\"utf-8\"/>\n" +
                "\t<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">\n" +
                "\t<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n" +
                "\n" +
                "\t<meta name=\"author\" content=\"Sample Vendor\">\n" +
                "\t<meta name=\"description\" content=\"ECG Analysis\">\n" +
                "\t<meta name=\"keywords\" content=\"ECG, analysis, cardio, telemedicine, rehabilitation, train, fitness, HR, Heart rate\">\n" +
                "\t\n" +
                "\t<title>Sample Vendor</title>\n" +
                "\n" +
                "\n" +
                "\t\n" +
                "\t<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
                "\t<style>\n" +
                ".responsive {\n" +
                "  width: 100%;\n" +
                "  height: auto;\n" +
                "}\n" +
                "\t</style>\n" +
                "</head>\n" +
                "<body>\n" +
                "\n" +
                "\t<div class=\"container\">\n" +
                "\t\t<br/>\n" +
                "\t\t<h5>ECG Analysis for Polar H10 Help</h5>\n" +
                "\t\t\n" +
                "\t\t<div class=\"alert alert-warning\" role=\"alert\">\n" +
                "\t\t\t \n" +
                "\t\t\t <i class=\"bi-info-circle-fill\"></i>  You need to <strong>moisten the sensor strap</strong>, and <strong>wear the sensor strap</strong> to be able to pair it mobile app.\n" +
                "\t    </div>\n" +
                "\n" +
                "\t\t<div class=\"alert alert-warning\" role=\"alert\">\n" +
                "\t\t\t<i class=\"bi-info-circle-fill\"></i>  When using the Polar H10 for the first time, <strong>you need to pair</strong> the heart rate sensor with your receiving device.\n" +
                "\t    </div>\n" +
                "\t\t<br/>\n" +
                "\t</div>\n" +
                "</body></html>";

        webView.loadData(htmlContent, "text/html", "UTF-8");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Destroying and nulling the WebView frees it when the view goes away; onCreateView builds a
     * new one if the view is recreated.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface OnFragmentInteractionListener {
    }
}

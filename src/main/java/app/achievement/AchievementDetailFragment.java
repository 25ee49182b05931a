/*
 * Shows one achievement in full: its name, points, plain description and an optional HTML
 * description. An unblocked achievement that has a certificate also gets a web preview of it and a
 * PDF download button. setAchievement must be called before the view is created, and setUser must
 * be too whenever a certificate preview will be built, since both are read in onCreateView. The
 * two web views are WebViewFragment children placed into containers of the layout, and both report
 * progress to the same certificate callback. Styling always uses the application's current
 * instance, taken in the constructor.
 */
package app.achievement;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentTransaction;

import base.BaseFragment2;
import app.webview.CertificateCallback;
import app.webview.WebViewFragment;

import com.telraren.eitvcloudapi.model.Achievement;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.userinterface.widgets.FixedAspectRatioFrameLayout;
import com.telraren.pekplay.R;

import java.util.Locale;

import utils.ThemeUtils;

public class AchievementDetailFragment extends BaseFragment2 {


    private Instance instance;
    private Achievement achievement;
    private CertificateDownloader downloader;
    private User user;
    private CertificateCallback certificateCallback;

    public AchievementDetailFragment() {
        super();
        instance = EitvApplication.getInstance().getCurrentInstance();
    }

    /**
     * Looks the views up in rootView, so it works only once onCreateView has inflated it. The
     * download label is styled as a button and the other three as text.
     */
    public void applyTheme(Instance instance) {
        AppCompatTextView name =
                rootView.findViewById(R.id.achievement_detail_name);
        AppCompatTextView points =
                rootView.findViewById(R.id.achievement_detail_points);
        AppCompatTextView download =
                rootView.findViewById(R.id.achievement_detail_download);
        AppCompatTextView desc =
                rootView.findViewById(R.id.achievement_detail_desc);

        ThemeUtils.styleText(name, instance);
        ThemeUtils.styleText(points, instance);
        ThemeUtils.styleText(desc, instance);

        ThemeUtils.styleButton(download, instance);
    }

    public void setAchievement(Achievement achievement) {
        this.achievement = achievement;
    }

    public void setDownloader(CertificateDownloader downloader) {
        this.downloader = downloader;
    }

    public void setCertificateCallback(CertificateCallback certificateCallback) {
        this.certificateCallback = certificateCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.user_achievement_detail, container, false);

        AppCompatTextView name = rootView.findViewById(R.id.achievement_detail_name);
        AppCompatTextView points = rootView.findViewById(R.id.achievement_detail_points);
        AppCompatTextView download = rootView.findViewById(R.id.achievement_detail_download);
        AppCompatTextView desc = rootView.findViewById(R.id.achievement_detail_desc);
        LinearLayout htmlDesc = rootView.findViewById(R.id.achievement_detail_htm_desc);
        FixedAspectRatioFrameLayout webCert = rootView.findViewById(R.id.achievement_detail_web_certificate);

        name.setText(achievement.name);

        // A certificate needs both the instance-wide flag from currentInstanceInfo and an
        // unblocked achievement; the achievement's own certificate flag is checked next.
        boolean canDownload = EitvApplication.currentInstanceInfo.achievement_certificate && !achievement.blocked;

        if (!achievement.blocked) {

            if (canDownload && achievement.certificate) {

                WebViewFragment webViewFragment = new WebViewFragment();
                webViewFragment.setInstance(instance);
                webViewFragment.setProgressListener(certificateCallback);
                // The preview address is built from the user id and achievement id; for example,
                // user 7 and achievement 42 give SERVER_ADDR_HTTPS followed by
                // users/7/achievements/42/play.
                String url = HttpRequester.SERVER_ADDR_HTTPS + "users/" + user.userInfo.id + "/achievements/"
                        + achievement.id + "/play";
                webViewFragment.setUrl(url);
                // replace removes any fragment already in the container before adding this one.
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.replace(webCert.getId(), webViewFragment);
                transaction.commit();

                webCert.setVisibility(View.VISIBLE);

                // The click builds the PDF address from the same ids with a .pdf suffix and hands
                // it to the downloader, together with the "cert_" prefix and the achievement id.
                // With no downloader set, the click does nothing.
                download.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (downloader != null) {
                            String url = HttpRequester.SERVER_ADDR_HTTPS + "users/" + user.userInfo.id
                                    + "/achievements/" + achievement.id + ".pdf";
                            downloader.downloadPdf(getString(R.string.downloading_certificate),
                                    "cert_", achievement.id, url);
                        }
                    }
                });

                download.setVisibility(View.VISIBLE);

            } else {

                download.setVisibility(View.GONE);
            }

            // An unblocked achievement shows only its points, such as "+30".
            points.setText(String.format(Locale.getDefault(), "+%d", achievement.points));
            points.setEnabled(true);

        } else {

            webCert.setVisibility(View.GONE);
            download.setVisibility(View.GONE);
            // A blocked achievement appends the localized blocked label to the points, such as
            // "+30 " followed by that string, and the points view ends up disabled.
            points.setText(String.format(Locale.getDefault(), "+%d %s", achievement.points,
                    getString(R.string.achievement_blocked)));
            points.setEnabled(true);
            points.setEnabled(false);
        }

        desc.setText(achievement.description);

        // The HTML description gets its own web view only when it is non-null and non-empty;
        // otherwise its container is hidden.
        if(achievement.html_description != null && !achievement.html_description.isEmpty()) {

            WebViewFragment webViewFragment = new WebViewFragment();
            webViewFragment.setInstance(instance);
            webViewFragment.setProgressListener(certificateCallback);
            // The HTML is given as fallback content and no URL is set on this web view.
            webViewFragment.setFallbackHtml(achievement.html_description);

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(htmlDesc.getId(), webViewFragment);
            transaction.commit();

            htmlDesc.setVisibility(View.VISIBLE);

        } else {
            htmlDesc.setVisibility(View.GONE);
        }

        // Theming runs last, after every view it touches has been filled.
        applyTheme(instance);

        return rootView;
    }

    @Override
    public void setInstance(Instance instance) {
        // the instance always stays the application's current one
    }

    /**
     * Stored for the certificate preview and PDF addresses, which read user.userInfo.id.
     */
    @Override
    public void setUser(User user) {
        this.user = user;
    }
}

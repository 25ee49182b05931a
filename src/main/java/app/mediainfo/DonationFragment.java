/*
 * Fragment with a single button that opens the current media's donation web page in whatever
 * activity handles a view intent. When the fragment's view is created, the button's text is taken
 * from the current instance info's donation title, if there is one, and the button is then styled
 * for the instance. setMediaInfo must be called before the button is tapped, because
 * openDonationPage reads the media's collection and id when building the page address.
 */
package app.mediainfo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;

import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.instance.TypeInfo;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.pekplay.R;

import base.BaseFragment2;

import utils.ThemeUtils;

public class DonationFragment extends BaseFragment2 {
    /**
     * Captured once when the fragment is constructed; onInstanceChanged is empty, so later
     * instance switches do not update it.
     */
    private Instance instance = EitvApplication.getInstance().getCurrentInstance();
    private AppCompatButton donateButton;
    private GeneralMediaInfo mediaInfo;

    private void updateDonateButton() {
        ThemeUtils.styleButton(donateButton, instance);
    }

    private void openDonationPage() {
        // Address is the server base followed by collection, id and "/donation"; for example,
        // collection "videos" and id 42 give SERVER_ADDR_HTTPS + "videos/42/donation".
        Uri uri = Uri.parse(HttpRequester.SERVER_ADDR_HTTPS + mediaInfo.collection + "/" + mediaInfo.id + "/donation");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Sets the media whose donation page the button opens
     */
    public void setMediaInfo(GeneralMediaInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
    }

    @Override
    public void onInstanceChanged(Instance instance) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        rootView = inflater.inflate(R.layout.media_donation_frag_layout, parent, false);
        donateButton = rootView.findViewById(R.id.media_donation_btn);
        donateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDonationPage();
            }
        });
        if (instance != null) {
            // The title comes from the application's static instance info, not from the captured
            // instance field, which is only checked for null.
            TypeInfo typeInfo = EitvApplication.currentInstanceInfo.donationInfo;
            if (typeInfo != null) {
                donateButton.setText(typeInfo.title);
            }
        }
        // Styling runs after the text is set and whether or not an instance exists; ThemeUtils
        // receives the possibly null instance.
        updateDonateButton();
        return rootView;
    }
}

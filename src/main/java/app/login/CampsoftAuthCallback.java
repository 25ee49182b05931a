/*
 * Fetches the ISP list for LoginFragment in two requests, both answered by this one callback and
 * told apart by response body type. An authentication response starts the ISP list request with
 * its access token. The returned IspList is stored on the fragment and shown in the chooser. A
 * failed call or a non-success response shows a retry-later error, hides progress and lifts the
 * window's touch block through the fragment's static helpers.
 */
package app.login;

import android.util.Log;

import com.telraren.eitvcloudapi.model.campsoft.IspList;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvcloudapi.network.responses.CampsoftAuthenticationResponse;
import com.telraren.pekplay.R;

import retrofit2.Callback;
import retrofit2.Response;

class CampsoftAuthCallback implements Callback {

 /**
  * The fragment whose package-level static helpers receive every result, since its state and UI
  * methods are private.
  */
 final LoginFragment fragment;

 CampsoftAuthCallback(final LoginFragment fragment) {
  this.fragment = fragment;
 }

 @Override
 public void onFailure(final retrofit2.Call call, final Throwable t) {
  Log.d("CAMPSOFT", "onFailure::");
  t.printStackTrace();
  LoginFragment.displayError(this.fragment, this.fragment.getString(R.string.error_try_again_later));
  LoginFragment.setProgressVisible(this.fragment, false);
  LoginFragment.setWindowFlag(this.fragment, false);
 }

 @Override
 public void onResponse(final retrofit2.Call call, final Response response) {
  Log.d("CAMPSOFT", "onResponse::");
  if (response.isSuccessful()) {
   if (response.body() instanceof CampsoftAuthenticationResponse) {
    // Passing this same callback again means the ISP list reply comes back into onResponse, where
    // the IspList branch handles it.
    HttpRequester.requestIspList(this, ((CampsoftAuthenticationResponse)response.body()).accessToken);
    return;
   }
   if (response.body() instanceof IspList) {
    final IspList list = (IspList)response.body();
    LoginFragment.setIspList(this.fragment, list);
    LoginFragment.showIspChooser(this.fragment);
   }
  } else {
   LoginFragment.displayError(this.fragment, this.fragment.getString(R.string.error_try_again_later));
   LoginFragment.setProgressVisible(this.fragment, false);
   LoginFragment.setWindowFlag(this.fragment, false);
  }
 }
}

/*
 * Shows the terms text as HTML in a scrollable TextView. When online, the text is fetched from the
 * global API and written to a cache file; offline, the last cached copy is read from the same file
 * name. The success callback's write is what the offline branch reads.
 */
package com.garderio.socialapp.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garderio.socialapp.api.APIService;
import com.garderio.socialapp.api.GlobalAPI;
import com.garderio.socialapp.app.R;
import com.garderio.socialapp.data.ResponseModel;
import com.garderio.socialapp.helpers.CacheManager;
import com.garderio.socialapp.helpers.M;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DisclaimerFragment extends Fragment {
    private TextView disclaimer;
    private CacheManager mCacheManager;

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.activity_disclaimer, container, false);
        disclaimer=(TextView) mView.findViewById(R.id.disclaimer);
        ((AppCompatActivity) (getActivity())).getSupportActionBar().setTitle(R.string.title_disclaimer);
        // Lets long text scroll in place; after a successful load LinkMovementMethod replaces it,
        // so links become clickable and scrolling still works.
        disclaimer.setMovementMethod(new ScrollingMovementMethod());
        mCacheManager = CacheManager.getInstance(getActivity());
        getDisclaimer();
        return mView;
    }

    public void getDisclaimer() {
        if(M.isNetworkAvailable(getActivity())){
            // The progress dialog appears only on the network path and is hidden in both
            // callbacks.
            M.showDialog(getActivity());
            GlobalAPI mGlobalAPI = APIService.createService(GlobalAPI.class, M.getToken(getActivity()),"https://chat-backend.example/Backend/");
            mGlobalAPI.getTerms(new Callback<ResponseModel>() {
                @Override
                public void success(ResponseModel responseModel, Response response) {
                    try{
                        // A failed cache write is only logged; the fetched text is still
                        // displayed.
                        mCacheManager.write(responseModel.getMessage(), "disclaimer.json");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    disclaimer.setText(Html.fromHtml(responseModel.getMessage()));
                    disclaimer.setMovementMethod(LinkMovementMethod.getInstance());
                    M.hideDialog();

                }
                @Override
                public void failure(RetrofitError error) {
                    M.hideDialog();
                    // On failure the cache is not consulted, and the view shows the server error
                    // string instead.
                    disclaimer.setText(R.string.ServerError);

                }
            });
        } else {
            // Offline: show the cached copy from the last successful load
            try{
                // If nothing has been cached yet or the read fails, the exception is logged and
                // the view keeps its layout text.
                disclaimer.setText(Html.fromHtml(mCacheManager.readString("disclaimer.json")));
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}

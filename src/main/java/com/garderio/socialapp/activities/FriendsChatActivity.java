/*
 * Shows a paged list of the user's friends for chatting, fetched from the backend with the stored
 * token. onCreate wires up the list, the loading panel, the toolbar and a retry snackbar, then
 * requests the page held in currentPage. The callback hides the panel and either replaces the
 * adapter's friends or appends to them. A swipe resets the page to 1 and fetches again, and a
 * failed request shows the snackbar, whose retry action repeats the fetch.
 */
package com.garderio.socialapp.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garderio.socialapp.adapters.FriendsChatAdapter;
import com.garderio.socialapp.api.APIService;
import com.garderio.socialapp.api.UsersAPI;
import com.garderio.socialapp.app.R;
import com.garderio.socialapp.data.UsersItem;
import com.garderio.socialapp.helpers.M;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FriendsChatActivity extends AppCompatActivity {


   private Toolbar toolbar;
   private Snackbar snackbar;
   private SwipeRefreshLayout RefreshLayout;
   /**
    * Starts empty and is handed to the adapter in initView; updateView later passes replies to the
    * adapter through setFriends, not through this list.
    */
   private List<UsersItem> mUsersItems = new ArrayList<>();
   private ProgressBar mProgress;
   private RelativeLayout loadingPanel;


   public Context mContext;
   public Intent mIntent;
   public RecyclerView friendsList;
   public LinearLayoutManager layoutManager;
   private FriendsChatAdapter mFriendsAdapter;
   /**
    * Page number sent with each request; 1 means the reply replaces the list, and any other value
    * makes updateView append to it.
    */
   int currentPage = 1;



   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_friends_chat);

       // initView, setupProgressBar and setupSnackBar must run before getFriendsList, because its
       // callbacks use RefreshLayout, loadingPanel and snackbar.
       initView();
       setupProgressBar();
       setupToolbar();
       setupSnackBar();
       getFriendsList();

   }


   private void setupToolbar() {
       toolbar = (Toolbar) findViewById(R.id.app_bar);
       setSupportActionBar(toolbar);
       // getSupportActionBar returns the toolbar only after setSupportActionBar has installed it.
       getSupportActionBar().setDisplayHomeAsUpEnabled(true);
       getSupportActionBar().setHomeButtonEnabled(true);
       getSupportActionBar().setTitle(R.string.title_Friends);
   }


   public void setupProgressBar() {
      mProgress = (ProgressBar) findViewById(R.id.progress_bar);
      loadingPanel = (RelativeLayout) findViewById(R.id.loadingPanel);
      // Tints the spinner drawable with a fixed colour using SRC_IN, so only its own drawn pixels
      // change colour.
      mProgress.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FF5252"), PorterDuff.Mode.SRC_IN);
   }


   public void setupSnackBar(){

       // Built once here and reused, so every failed fetch calls show on this same instance.
       snackbar = Snackbar.make(

               findViewById(R.id.ParentLayoutFriendsChat),getString(R.string.ServerError),Snackbar.LENGTH_LONG)

               .setAction("RETRY", new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               // Retries with whatever page is current, so a failed refresh retries page 1.
               getFriendsList();
           }

       });

       snackbar.setActionTextColor(Color.BLUE);
       View sbView = snackbar.getView();
       TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
       textView.setTextColor(Color.parseColor("#FF5252"));
   }


   private void initView() {
       friendsList = (RecyclerView) findViewById(R.id.friendsChatList);
       layoutManager = new LinearLayoutManager(mContext);
       layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
       friendsList.setLayoutManager(layoutManager);
       mFriendsAdapter = (new FriendsChatAdapter(this,mUsersItems));
       friendsList.setAdapter(mFriendsAdapter);
       RefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeFriendsChat);
       RefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent,R.color.colorGreenLight);
       RefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
           @Override
           public void onRefresh() {
               // Resets to the first page so updateView replaces the list instead of appending to
               // it.
               setCurrentPage(1);
               getFriendsList();

           }
       });
   }


   public void getFriendsList(){
       // The panel stays visible until one of the two callbacks hides it.
       loadingPanel.setVisibility(View.VISIBLE);
       UsersAPI mUsersAPI = APIService.createService(UsersAPI.class, M.getToken(this), "https://api-host.example/Backend/");
       mUsersAPI.getFriendsChatList(getCurrentPage(),new Callback<List<UsersItem>>() {
           @Override
           public void success(List<UsersItem> usersItems, Response response) {
               loadingPanel.setVisibility(View.GONE);
               updateView(usersItems);

           }

           @Override
           public void failure(RetrofitError error) {
               loadingPanel.setVisibility(View.GONE);
               // Stops the swipe spinner on failure; on success updateView does this.
               RefreshLayout.setRefreshing(false);
               snackbar.show();
           }
       });
   }


   private void updateView(List<UsersItem> usersItems) {
       // Example: on page 2 with 10 friends shown and 5 returned, the adapter's list is extended
       // to 15 and passed back; on page 1 the 5 returned friends replace whatever was shown.
       if (getCurrentPage() != 1) {
           List<UsersItem> oldItems = this.mFriendsAdapter.getFriends();
           oldItems.addAll(usersItems);
           mFriendsAdapter.setFriends(oldItems);
       } else {
           mFriendsAdapter.setFriends(usersItems);
       }
       // Clears the spinner only if a swipe started it; a first load or a retry never sets it
       // refreshing.
       if (RefreshLayout.isRefreshing()) RefreshLayout.setRefreshing(false);
   }


    public int getCurrentPage() {
        return currentPage;
    }


    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }





}

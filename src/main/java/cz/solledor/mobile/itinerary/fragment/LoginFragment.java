/*
 * Presents a sign-in screen: it fills the server spinner from BuildConfig.SERVERS, prefills the
 * user name from Configuration and, when "user.loged" is set, signs in at once with the stored
 * password. Each sign-in runs a LoginTask on the thread pool. Its onPreExecute locks the
 * orientation and shows progress dialog 9, doInBackground asks LogIn.login for a status code, and
 * onPostExecute dismisses the dialogs and passes that status to completeAction. completeAction
 * turns the status into starting ContractActivity or ConditionActivity or into an InfoDialog,
 * saves the credentials on a first successful login and unlocks the orientation. Button presses in
 * those dialogs come back through dialogOnBtnClickListener, keyed by dialog id.
 */
package cz.solledor.mobile.itinerary.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import cz.solledor.mobile.itinerary.BuildConfig;
import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.activity.ConditionActivity;
import cz.solledor.mobile.itinerary.activity.ContractActivity;
import cz.solledor.mobile.itinerary.dialog.InfoDialog;
import cz.solledor.mobile.itinerary.dialog.ProgressStatusDialog;
import cz.solledor.mobile.itinerary.util.AppState;
import cz.solledor.mobile.itinerary.util.Configuration;
import cz.solledor.mobile.itinerary.util.LogIn;

import java.util.ArrayList;

import nil.android.fragment.BaseFragment;

import okhttp3.Response;

public class LoginFragment extends BaseFragment
{

   /**
    * The most recent login task; signIn replaces it, and onTaskCompleted clears it only when the
    * progress dialog had been shown.
    */
   public LoginTask task;

   /**
    * Created in the background by LoginTask; completeAction reads getCondition from it when the
    * status is 8.
    */
   public LogIn login = null;

   /**
    * Set when LoginTask shows progress dialog 9 and reset in onTaskCompleted, so a task started
    * while one dialog is up does not open a second one.
    */
   public boolean shownDialog = false;

   public TextView userNick;

   public TextView userPass;

   public Spinner serverSpinner;

   /**
    * Server addresses in the same order as the spinner labels, so spinner position i maps to
    * servers.get(i) in getServer.
    */
   public ArrayList<String> servers = new ArrayList<String>();

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
     
      setHasOptionsMenu(true);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View rootView = inflater.inflate(R.layout.fragment_login, container, false);
      String version = "24.09.04";
      ((TextView) rootView.findViewById(R.id.login_app_version)).setText("v " + version);
      // Opens the registration page in whatever app handles ACTION_VIEW for that URI.
      rootView.findViewById(R.id.registration).setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View arg0)
         {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://www.registration.example/"));
            startActivity(intent);
         }
      });
      
      serverSpinner = rootView.findViewById(R.id.serverSpinner);     
      
      userNick = rootView.findViewById(R.id.login_user_name);
      userPass = rootView.findViewById(R.id.login_password);
      int selectedIndex = 0;
      String currentServerAddresse = AppState.getServerAddress();
      ArrayList<String> serverList = new ArrayList<String>();
      // each entry is "label;address"
      for (int i = 0; i < BuildConfig.SERVERS.length; i++)
      {
         // Each entry needs at least one ';': "A;b" gives the label "A" for the spinner and the
         // address "b" for servers, and without a ';' split[1] throws
         // ArrayIndexOutOfBoundsException.
         String[] split = BuildConfig.SERVERS[i].split(";");
         servers.add(split[1]);
         // Preselects the stored server with a case-insensitive match; with no match index 0 stays
         // selected, and with several matches the last one wins.
         if (split[1].equalsIgnoreCase(currentServerAddresse))
         {
            selectedIndex = i;
         }         
         serverList.add(split[0]);
      }
      
      ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, serverList);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      serverSpinner.setAdapter(adapter);
      serverSpinner.setSelection(selectedIndex);
      
      // The spinner is shown only when there are at least two servers to choose from.
      if(BuildConfig.SERVERS.length > 1){
         serverSpinner.setVisibility(View.VISIBLE);
      }else{
         serverSpinner.setVisibility(View.GONE);
      }
      
      rootView.findViewById(R.id.login_login).setOnClickListener(new View.OnClickListener()
      {

         @Override
         public void onClick(View v)
         {
            // A manual sign-in clears the demo flag, so saveAllPreferences will store the
            // credentials if the login succeeds.
            Configuration.set("login.is_demo", false);

            // The address is stored in AppState before the task starts, so the login request goes
            // to the server chosen here.
            AppState.setServerAddresse(getServer());

            signIn(getUsername(), getPassword());
         }
      });
      String userName = Configuration.getString("login.usernick", "");

      userNick.setText(userName);
        // Auto sign-in: a saved login starts the task while the view is being created, using the
        // stored password rather than the empty password field.
        if(Configuration.getBoolean("user.loged", false)){
            signIn(userName,Configuration.getPassword());
        }
      return rootView;
   }

   @Override
   public void onDownloadDataListener(Object result, Response response, int requestCode)
   {
      super.onDownloadDataListener(result, response, requestCode);
   }

   /**
    * Dismisses dialogs 3 to 7 and 9, the ids used by LoginTask and completeAction, so none of them
    * is still showing when the next result arrives.
    */
   public final void dismissAllPosibleDialogs() 
   {
	 myDismissDialog(3);
	 myDismissDialog(4);
	 myDismissDialog(5);
	 myDismissDialog(6);
	 myDismissDialog(7);
    myDismissDialog(9);
   }
	   

   /**
    * Inner class, so getActivity, getString and getResources refer to the enclosing fragment,
    * which signIn also passes in as fragment.
    */
   public class LoginTask extends AsyncTask<Void, Void, Boolean>
   {

      public LoginFragment fragment;

      /**
       * Holds the code from LogIn.login; it stays null when there is no activity or LogIn.create
       * returns null.
       */
      public Integer status;

      public String username;

      public String password;

      public LoginTask(LoginFragment fragment, String username, String password)
      {
         this.fragment = fragment;
         this.username = username;
         this.password = password;
      }

      @Override
      public Boolean doInBackground(Void... params)
      {
         // Runs off the UI thread, and with no attached activity no login is attempted.
         if (getActivity() != null)
         {
            fragment.login = LogIn.create(getActivity());
            if (fragment.login != null)
            {
               status = fragment.login.login(username, password);
            }
         }
         // The return value is ignored by onPostExecute; the outcome travels in status.
         return true;
      }

      public final void notifyActivityTaskCompleted()
      {
         // When the fragment is detached, the result is dropped, so no dialog or activity is
         // started without an activity.
         if (getActivity() != null)
         {
        	dismissAllPosibleDialogs();
            onTaskCompleted(status);
         }
      }

      @Override
      public void onPostExecute(final Boolean success)
      {
         notifyActivityTaskCompleted();
      }

      @Override
      public void onPreExecute()
      {
         // lock the current orientation while logging in
         if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE)
         {
            // Fixing the orientation keeps the screen from rotating while the task runs;
            // completeAction sets SCREEN_ORIENTATION_FULL_SENSOR again afterwards.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
         }
         else
         {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
         }
         if (!fragment.shownDialog)
         {
            // The tag is the dialog id as a string, the same form completeAction uses for its
            // dialogs.
            ProgressStatusDialog dataDialog = ProgressStatusDialog.newInstance(9,
                  getString(R.string.progress_logging_label), getString(R.string.progress), null);
            dataDialog.show(getFragmentManager(), String.valueOf(9));
            fragment.shownDialog = true;
         }
      }

   }

   /**
    * Clears task only when the progress flag was set, then resets the flag for the next sign-in
    * before handling the status.
    */
   public final void onTaskCompleted(int status)
   {
      if (shownDialog)
      {
         task = null;
      }
      shownDialog = false;
      completeAction(status);
   }

   /**
    * Status 1 opens ContractActivity, 8 opens ConditionActivity, 5 shows dialog 3 (its button also
    * opens ContractActivity), 6 shows dialog 4 (its button finishes the activity), 2 and 3 show
    * dialogs 5 and 6, and every other value shows connection-error dialog 7.
    */
   public final void completeAction(int status)
   {
      Activity act = getActivity();
      Intent intent;
      switch (status)
      {
      case 3: // Server error
         DialogFragment dataDialog = InfoDialog.newInstance(6, getString(R.string.status_server_error_title),
               getString(R.string.status_server_error_text), this);
         dataDialog.show(getFragmentManager(), String.valueOf(6));
         break;
      case 1:
         // Saving only when no login is stored yet, so an auto sign-in does not rewrite the saved
         // values.
         if (!Configuration.getBoolean("user.loged", false))
         {
            saveAllPreferences(act);
         }
         intent = new Intent(act, ContractActivity.class);
         intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         AppState.startActivity(this, intent);
         break;
      case 2:
         DialogFragment infoDialog = InfoDialog.newInstance(5, getString(R.string.status_sign_in_title),
               getString(R.string.status_sign_in_text), this);
         infoDialog.show(getFragmentManager(), String.valueOf(5));
         break;

      case 5:
         if (!Configuration.getBoolean("user.loged", false))
         {
            saveAllPreferences(act);
         }
         DialogFragment infoDialog2 = InfoDialog.newInstance(3, getString(R.string.new_version_available), this);
         infoDialog2.show(getFragmentManager(), String.valueOf(3));
         break;
      case 6:
         infoDialog2 = InfoDialog.newInstance(4, getString(R.string.new_version_protocol), this);
         infoDialog2.show(getFragmentManager(), String.valueOf(4));
         break;
      case 8:
         if (!Configuration.getBoolean("user.loged", false))
         {
            saveAllPreferences(act);
         }
         intent = new Intent(act, ConditionActivity.class);
         intent.putExtra("condition", login.getCondition());
         AppState.startActivity(this, intent);
         break;
      default:
         dataDialog = InfoDialog.newInstance(7, getString(R.string.status_connection_error_title),
               getString(R.string.status_connection_error_text), this);
         dataDialog.show(getFragmentManager(), String.valueOf(7));
      }
      // Unlocks the orientation that onPreExecute fixed, whichever branch was taken.
      act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
   }

   /**
    * Reads the name and password from the text fields at the time of the call; in demo mode
    * nothing is put and apply commits an empty edit.
    */
   public final void saveAllPreferences(Context context)
   {
      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
      SharedPreferences.Editor editor = settings.edit();
      boolean isDemo = Configuration.getBoolean("login.is_demo", false);
      if (!isDemo)
      {
         editor.putBoolean("user.loged", true);
         editor.putString("login.usernick", getUsername());
         // The password is stored as the value returned by Configuration.encryptPassword, which
         // auto sign-in later reads back through Configuration.getPassword.
         editor.putString("login.password", Configuration.encryptPassword(getPassword()));
      }
      editor.apply();
   }

   public final void signIn(String username, String password)
   {
      task = new LoginTask(this, username, password);
      // Runs on the shared thread pool rather than the serial default executor, so it does not
      // wait behind other AsyncTasks.
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
   }

   public final String getUsername()
   {
      return userNick.getText().toString();
   }

   public final String getPassword()
   {
      return userPass.getText().toString();
   }

   public final String getServer()
   {
      return servers.get(serverSpinner.getSelectedItemPosition());
   }

   /**
    * Dialogs 5, 6, 7 and 9 only close; dialog 3 closes and goes on to ContractActivity; dialog 4
    * closes and finishes the activity; other ids are ignored.
    */
   @Override
   public void dialogOnBtnClickListener(int dialog, DialogFragment fragment, int which)
   {
      switch (dialog)
      {
      case 5:
      case 6:
      case 7:
      case 9:
         fragment.dismiss();
         break;
      case 3:
         fragment.dismiss();
         Intent intent = new Intent(getActivity(), ContractActivity.class);
         intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         AppState.startActivity(this, intent);
         break;

      case 4:
         fragment.dismiss();
         getActivity().finish();
         break;
      default:
         break;
      }
   }

}

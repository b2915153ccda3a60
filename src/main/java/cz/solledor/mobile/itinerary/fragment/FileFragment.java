/*
 * Lists the files attached to one contract, which is taken from the host activity's intent, and
 * opens or adds them. Loading starts in onCreate through refresh. Its asynchronous JSON reply
 * arrives in onDownloadDataListener and becomes a FileAdapter on the list view, and onCreateView
 * reuses that adapter when the view is rebuilt after loading. Tapping a row runs openContractFile,
 * which either opens a local copy through the app's FileProvider or downloads the file first and
 * opens it from a download-complete receiver. The save button starts AddFileActivity, and its
 * result replaces the held contract, is passed back to the host activity and reloads the list.
 */
package cz.solledor.mobile.itinerary.fragment;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.activity.AddFileActivity;
import cz.solledor.mobile.itinerary.dialog.InfoDialog;
import cz.solledor.mobile.itinerary.model.Contract;
import cz.solledor.mobile.itinerary.model.ContractFile;
import cz.solledor.mobile.itinerary.util.AppState;
import cz.solledor.mobile.itinerary.util.Configuration;
import cz.solledor.mobile.itinerary.util.ParserUtil;
import cz.solledor.mobile.itinerary.util.RequestData;
import cz.solledor.mobile.itinerary.util.RequestParam;

import java.io.File;
import java.util.ArrayList;

import nil.android.fragment.BaseFragment;
import nil.json.JSONArray;

import okhttp3.Response;

public class FileFragment extends BaseFragment {

    /**
     * Root of the inflated layout, kept because the list view is looked up again when the file
     * list arrives.
     */
    public View view;

    /**
     * Contract whose files are shown; it is set in onCreate, replaced after AddFileActivity
     * returns, and its id is sent by refresh.
     */
    public Contract contract;

    /**
     * Stays null until the first file list is parsed; onCreateView and the row click handler both
     * read it.
     */
    public FileAdapter adapter;

    /**
     * File most recently passed to openContractFile; openFile reads its MIME type, including when
     * the download receiver fires later.
     */
    public ContractFile selectedContractFile;

    /**
     * Download-complete receiver registered on the activity for a pending download, or null when
     * none is registered; openContractFile and onDetach unregister it before dropping it.
     */
    public BroadcastReceiver onComplete = null;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_file, container, false);

        ListView listView = view.findViewById(R.id.list_view_files);

        // The adapter exists here only if the list arrived before this view was created, as when
        // the view is rebuilt; otherwise onDownloadDataListener attaches it.
        if(adapter != null){
            listView.setAdapter(adapter);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                ContractFile contractFile = adapter.getItem(position);

                openContractFile(contractFile);
            }
        });

        view.findViewById(R.id.file_button_save).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Without permission 1, a contract in status 4 cannot get new files, so an
                // InfoDialog with code 27 is shown instead of opening AddFileActivity.
                if(!Configuration.hasPermission(1) && contract.getStatus() == 4){
                    InfoDialog.newInstance(27, getString(R.string.edit_finished_contract_not_permitted), FileFragment.this).show(getFragmentManager(), String.valueOf(27));
                    return;
                }

                Intent intent = new Intent(getActivity(), AddFileActivity.class);
                intent.putExtra("contract", contract);
                intent.putExtra("open_photo", false);

                // Request code 0 is the one onActivityResult matches to take the returned
                // contract.
                AppState.startActivityForResult(FileFragment.this, intent, 0);
            }
        });

        return view;
    }

    @Override
    public void onDownloadDataListener(Object data, Response response, int requestCode) {

        super.onDownloadDataListener(data, response, requestCode);

        // Every reply is parsed as the file list, since refresh is the only request this class
        // sends.
        ArrayList<ContractFile> contractFileList = ParserUtil.parseFileList((JSONArray) data);

        adapter = new FileAdapter(getActivity(), contractFileList);

        ListView listView = view.findViewById(R.id.list_view_files);

        listView.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == Activity.RESULT_OK){

            // Code 0 is the AddFileActivity launch. On success the host activity is set to return
            // the contract AddFileActivity returned, and the list is reloaded.
            if(requestCode == 0){

                contract = data.getParcelableExtra("contract");
                Intent responseIntent = new Intent();
                responseIntent.putExtra("contract", contract);
                getActivity().setResult(Activity.RESULT_OK, responseIntent);

                refresh();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getActivity().getIntent();
        contract = intent.getParcelableExtra("contract");

        // The list request goes out as soon as the contract is known, before any view is created.
        refresh();
    }

    public final void openContractFile(ContractFile contractFile){

        // Drops the receiver from an earlier tap, so at most one download receiver is registered
        // at a time.
        if(onComplete != null) {
            getActivity().unregisterReceiver(onComplete);
            onComplete = null;
        }

        selectedContractFile = contractFile;

        // Status 0 files are fetched from the server into the documents folder; files with any
        // other status are only looked up among local files.
        if(selectedContractFile.getStatus() == 0) {

            File dir = getActivity().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            // The local name is time, underscore, name: time 12 and name a.pdf give a path ending
            // in 12_a.pdf. The same path is the download destination, so a finished download is
            // found by the exists check on the next tap.
            Uri fileUri = Uri.withAppendedPath(Uri.fromFile(dir), selectedContractFile.getTime() + "_" + selectedContractFile.getName());

            File file = new File(fileUri.getPath());
            // The authority must match the FileProvider declared for the app, and the file must
            // lie under a path that provider shares; the content URI is what the viewing app
            // receives.
            final Uri permUri = FileProvider.getUriForFile(getActivity(), "cz.solledor.mobile.itinerary.fileprovider", file);

            if(file.exists()){
                openFile(getActivity(), permUri);
            }else{

                // Opens the file when a download-complete broadcast arrives, using the URI fixed
                // at tap time.
                onComplete = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        openFile(context, permUri);
                    }
                };

                // From API 33 registration takes an export flag; RECEIVER_EXPORTED lets the
                // broadcast from the download service reach the receiver.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                    getActivity().registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
                }else {
                    getActivity().registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                }

                DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

                String host = RequestData.prepareUrl("/cnt/doc/download", "https://");
                // The file id is passed in the id query parameter of the download endpoint.
                Uri uri = Uri.parse(host + "?id=" + selectedContractFile.getId());

                DownloadManager.Request request = new DownloadManager.Request(uri);
                // Downloads run over mobile or Wi-Fi but not while roaming, and the title shows in
                // the download notification.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                request.setAllowedOverRoaming(false);
                request.setTitle(selectedContractFile.getName());
                request.setDestinationUri(fileUri);
                // The session cookie is sent so the server handles the download within the app's
                // logged-in session.
                request.addRequestHeader("Cookie", "PHPSESSID=" + RequestData.getSessionId());
                downloadManager.enqueue(request);
            }
        }else{

            // the local copy is looked up by the part after "_FILE_", without extension
            String[] split = this.selectedContractFile.getName().split("_FILE_");
            // For "x_FILE_plan.pdf" the last split part is "plan.pdf" and the search key becomes
            // "plan"; a name without "_FILE_" is used whole.
            String originalFileName = split[split.length -1];
            String filename = originalFileName.split("\\.")[0];

            File findFile = null;

            File filesDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);

            if(filesDir != null) {
                findFile = findFile(filesDir, filename);
            }

            if(findFile != null){
                Uri uriFile = FileProvider.getUriForFile(getActivity(), "cz.solledor.mobile.itinerary.fileprovider", findFile);
                openFile(getActivity(), uriFile);
            }else{
                Toast.makeText(getActivity(), getString(R.string.file_not_found), Toast.LENGTH_SHORT).show();
                onComplete = null;
            }
        }
    }

    @Override
    public void onDetach() {
        // The download-complete receiver is registered on the activity, so it goes with it.
        if(onComplete != null) {
            getActivity().unregisterReceiver(onComplete);
            onComplete = null;
        }
        super.onDetach();
    }

    public final void openFile(Context context, Uri file){

        Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
        // The MIME type comes from selectedContractFile rather than from the URI, so that field
        // must be set before this is called.
        openFileIntent.setDataAndType(file, selectedContractFile.getMime());
        // The grants let the chosen app open the FileProvider URI, which it could not access
        // otherwise.
        openFileIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        try {
            startActivity(openFileIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_app_for_file, Toast.LENGTH_LONG).show();
        }
    }

    public final void refresh(){

        ArrayList<RequestParam> requestParamList = new ArrayList<>();
        // Needs an actual group in AppState and a non-null contract; the reply comes back to
        // onDownloadDataListener with request code 0.
        requestParamList.add(new RequestParam("ag", AppState.getActualGroup().getId().toString()));
        requestParamList.add(new RequestParam("it_c_a", String.valueOf(this.contract.getId())));

        String host = RequestData.prepareUrl("/cnt/mobilePlan/getFileList", "https://");

        executeRequestAsyncJsonArray(host, requestParamList, 0);
    }

    public final File findFile(File directory, String filename){

        // listFiles gives null for a non-directory or on an I/O error, and its order is
        // unspecified, so with several matches any one of them may be returned.
        File[] files = directory.listFiles();

        if(files != null) {

            for (File file : files) {
                // The match is by substring, so the key "plan" also matches "12_planB.pdf".
                if (file.getName().contains(filename)) {
                    return file;
                }
            }
        }
        return null;
    }
}

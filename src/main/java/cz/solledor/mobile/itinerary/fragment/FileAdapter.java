/*
 * Adapts a list of ContractFile objects to rows of a single TextView that show each file's display
 * name. Rows are inflated from item_file and reused through convertView.
 */
package cz.solledor.mobile.itinerary.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.model.ContractFile;

import java.util.ArrayList;

public class FileAdapter extends ArrayAdapter<ContractFile> {

    public FileAdapter(Context context, ArrayList<ContractFile> objects) {
        // Passes 0 as the resource because getView inflates its own layout.
        super(context, 0, objects);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ContractFile file = getItem(position);

        if (file != null) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_file, parent, false);
            }
            TextView tvName = convertView.findViewById(R.id.item_file_name);
            // Status 0 shows the stored name unchanged. Any other status keeps the text before the
            // first "_FILE_" and appends the extension. For example, "report_FILE_x" with
            // extension "pdf" becomes "report.pdf".
            String name = file.getStatus() == 0 ? file.getName() : file.getName().split("_FILE_")[0] + "." + file.getExtension();
            tvName.setText(name);
        }

        return convertView;
    }
}

/*
 * Renders a mixed list in which Itinerary items become day headers and all other items are treated
 * as Contract rows. Both kinds use the item_contract layout and switch between its header and
 * contract sections. Contract rows show status, times, a colour-coded remaining time, number,
 * name, phones, device type, priority, address and note. Headers show date, title, counts and a
 * map button. Because rows are recycled, each setter sets the visibility of both sections and
 * installs its own touch listener, so a row can change kind.
 */
package cz.solledor.mobile.itinerary.widget;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.activity.ItineraryMapActivity;
import cz.solledor.mobile.itinerary.fragment.ContractFragment;
import cz.solledor.mobile.itinerary.model.Contract;
import cz.solledor.mobile.itinerary.model.Itinerary;
import cz.solledor.mobile.itinerary.util.AppState;
import cz.solledor.mobile.itinerary.util.ColorUtil;
import cz.solledor.mobile.itinerary.util.ContractUtil;
import cz.solledor.mobile.itinerary.util.Formater;

import java.util.ArrayList;

import nil.util.Configuration;

/**
 * Adapter pro prozobrazeni seznamu kontraktu.
 */
public class ContractAdapter extends ArrayAdapter {

    /**
     * Used for the priority label string and as the launcher of the map activity.
     */
    public ContractFragment fragment;
    /**
     * Today's date in the DATE format, fixed at construction; headers whose date text equals it
     * get the today background.
     */
    public String actualDateString;

    /**
     * Konstruktor.
     * @param fragment  Fragment.
     * @param objects   Seznam kontraktu k vykresleni.
     */
    public ContractAdapter(ContractFragment fragment, ArrayList objects) {
        super(fragment.getActivity(), 0, objects);
        this.fragment = fragment;
        this.actualDateString =  nil.util.Formater.time(System.currentTimeMillis(), Formater.getFormat(Formater.DATE));
    }

    /**
     * Vrati contract na pozici.
     * @param position Pozice pro kontrakt.
     * @return Contract.
     */
    public Contract getContractItem(int position) {
        // Returns null for headers and any other non-Contract item.
        Object contract = getItem(position);
        if (contract instanceof Contract) {
            return (Contract)contract;
        }
        return null;
    }

    /**
     * Vrati radek na pozici.
     * @param position  Pozice pro radek.
     * @param convertView Radek.
     * @param parent  Rodic.
     * @return Radek.
     */
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        Object object = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_contract, parent, false);
        }

        // Anything that is not an Itinerary is cast to Contract, so the list may hold only these
        // two types.
        if (object instanceof Itinerary) {
            setHeaderItem(convertView, (Itinerary)object);
        } else {
            setContractItem(convertView, (Contract)object);
        }

        return convertView;
    }

    /**
     * Nastavi hodnotu kontraktu do radku.
     * @param converView Radek.
     * @param contract Kontrakt.
     */
    public final void setContractItem(View converView, final Contract contract) {

        // Returning false lets touches reach normal click handling again, which replaces the
        // consuming listener a header may have left on a recycled row.
        converView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        // Shows the contract section and hides the header section.
        converView.findViewById(R.id.contract_wrapper).setVisibility(View.VISIBLE);
        converView.findViewById(R.id.header_wraper).setVisibility(View.GONE);

        LinearLayout wrapper = converView.findViewById(R.id.contract_wrapper);

        TextView timeTextView = converView.findViewById(R.id.item_contract_time);
        TextView timeFromToTextView = converView.findViewById(R.id.item_contract_time_from);
        TextView remainingTimeTextView = converView.findViewById(R.id.item_contract_remain_time);
        TextView contractTextView = converView.findViewById(R.id.item_contract_contract);
        TextView nameTextView = converView.findViewById(R.id.item_contract_name);
        TextView statusTextView = converView.findViewById(R.id.item_contract_status);
        TextView priorityTextView = converView.findViewById(R.id.item_contract_priority);
        LinearLayout phoneNumbersWrapper = converView.findViewById(R.id.item_contract_phone_number);
        TextView deviceTypeTextView = converView.findViewById(R.id.item_device_type);
        TextView addressTextView = converView.findViewById(R.id.item_contract_client_address);
        TextView noteTextView = converView.findViewById(R.id.item_contract_note);

        final String contractStatusLabel = ContractUtil.getContractStatus(contract).getLabel();
        statusTextView.setText(contractStatusLabel);

        // The contract's colour is used only when it has one and the color_background_color
        // setting is true (default false). Otherwise the background is set transparent, so a
        // recycled row does not keep an earlier colour.
        if (contract.getBackgroundColor().length() > 0 && Configuration.getBoolean("color_background_color", false)) {
            wrapper.setBackgroundColor(Color.parseColor(contract.getBackgroundColor()));
        } else {
            wrapper.setBackgroundColor(Color.TRANSPARENT);
        }

        ColorUtil.changeColorContractStatus(getContext(), contract, statusTextView);
        int timeTo = contract.getTimeTo();

        // planovany cas se zobrazuje az od jednoho dne (v sekundach)
        if (contract.getPlannedTime() < 86400) {
            // E.g. a planned time of 3600 clears the text instead of showing a time.
            timeTextView.setText("");
        } else {
            final String plannedTime = nil.util.Formater.time(contract.getPlannedTime(), Formater.getFormat(Formater.TIME));
            timeTextView.setText(plannedTime);
        }

        final String timeFrom = nil.util.Formater.time(contract.getTimeFrom(), "d.M. HH:mm - ");
        final String timeToText = nil.util.Formater.time(timeTo, "d.M HH:mm");

        timeFromToTextView.setText(timeFrom + timeToText);

        final long remainingTime;
        // Status 4 shows zero remaining time with that status's colour, instead of counting down.
        if (contract.getStatus() == 4) {
            remainingTime = 0;
            ColorUtil.changeGradientColor(getContext(), remainingTimeTextView, Contract.getColorByStatus(getContext(), 4));
        } else {
            // Seconds until timeTo: a deadline 1000 s ahead gives 1000, one passed 300 s ago gives
            // -300.
            remainingTime = timeTo - (System.currentTimeMillis() / 1000);
            ColorUtil.changeGradientColor(getContext(), remainingTimeTextView, Contract.getColorByRemainTime(getContext(), remainingTime));
        }

        final String time;
        // A negative value is formatted by its magnitude with a leading minus, so -300 shows as
        // "-" followed by the interval text for 300.
        if (remainingTime < 0) {
            time = "-" + nil.util.Formater.interval((int) (remainingTime * -1), 1);
        } else {
            time = nil.util.Formater.interval((int) remainingTime, 1);
        }

        remainingTimeTextView.setText(time);

        if (contract.getContract().isEmpty()) {
            contractTextView.setVisibility(View.GONE);
        } else {
            contractTextView.setVisibility(View.VISIBLE);
            contractTextView.setText(contract.getContract());
        }

        if (contract.getName().isEmpty()) {
            nameTextView.setVisibility(View.GONE);
        } else {
            nameTextView.setVisibility(View.VISIBLE);
            nameTextView.setText(contract.getName());
        }

        // Clears the previous numbers, so a recycled row does not accumulate phone views.
        phoneNumbersWrapper.removeAllViews();
        //noinspection unchecked
        ArrayList<String> phonesNumbers = contract.getPhoneNumberList();
        for (final String number : phonesNumbers) {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

            TextView phoneTextViewText = new TextView(getContext());
            phoneTextViewText.setLayoutParams(params);
            phoneTextViewText.setPadding(0, 0, 10, 0);
            phoneTextViewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            phoneTextViewText.setTextColor(Color.parseColor("#3ea2ea"));
            // Only non-empty numbers are underlined and open the dialer; an empty one still adds
            // an empty, inert TextView.
            if (number.length() > 0) {
                phoneTextViewText.setPaintFlags(phoneTextViewText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                phoneTextViewText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_DIAL opens the dialer with the number filled in and does not
                        // place the call; the URI keeps the number as stored, whitespace included.
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse("tel:" + number));
                        ContractAdapter.this.getContext().startActivity(intent);
                    }
                });
            }

            // Display strips all whitespace, e.g. "123 456" becomes "123456".
            phoneTextViewText.setText(number.replaceAll("\\s+", ""));
            phoneNumbersWrapper.addView(phoneTextViewText);
        }

        if (contract.getDeviceType().length() > 0) {
            deviceTypeTextView.setText(contract.getDeviceType());
            deviceTypeTextView.setVisibility(View.VISIBLE);
        } else {
            deviceTypeTextView.setVisibility(View.GONE);
        }

        // Priority is shown only when positive, as the localized label, a colon and the number.
        if (contract.getPriority() > 0) {
            priorityTextView.setVisibility(View.VISIBLE);
            priorityTextView.setText(fragment.getString(R.string.serving_priority) + ": " + contract.getPriority());
        } else {
            priorityTextView.setVisibility(View.GONE);
        }

        addressTextView.setText(contract.getClientAddress());
        noteTextView.setText(contract.getNote());
    }

    /**
     * Fills a row as an itinerary header: date or an unassigned label, title, remaining and total
     * contract counts, a background that marks today, and a button that opens the itinerary on a
     * map.
     */
    public final void setHeaderItem(View convertView, final Itinerary item) {
        convertView.findViewById(R.id.contract_wrapper).setVisibility(View.GONE);
        convertView.findViewById(R.id.header_wraper).setVisibility(View.VISIBLE);

        // hlavicka pohlti dotyk
        convertView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        TextView date = convertView.findViewById(R.id.date);
        TextView title = convertView.findViewById(R.id.itiTitle);

        final String dateStr;

        // A start time of 0 shows the unassigned label and leaves dateStr empty.
        if (item.getStartTime() == 0) {
            dateStr = "";
            date.setText(getContext().getString(R.string.itinerary_unassigned));
        } else {
            dateStr = nil.util.Formater.time(item.getStartTime(), Formater.getFormat(Formater.DATE));
            date.setText(dateStr);
        }

        title.setText(item.getTitle());

        // Headers for today get one background colour, all others another.
        boolean dateIsToday = actualDateString.equals(dateStr) ? true : false;
        final String backgroundColor = dateIsToday ? "#a0f7a0" : "#d2d2d2";
        convertView.findViewById(R.id.header_wraper).setBackgroundColor(Color.parseColor(backgroundColor));


        TextView contractCount = convertView.findViewById(R.id.item_itinerary_contract_count);
        TextView remainingContractCount = convertView.findViewById(R.id.item_itinerary_remaining_contract_count);

        int remaning = item.getCountOfUnfinishedContracts();
        remainingContractCount.setText(Integer.toString(remaning));
        // One text colour when no contract remains unfinished, another otherwise.
        remainingContractCount.setTextColor(Color.parseColor(remaning == 0 ? "#5e5e5e" : "#f43030"));

        // Set on each bind, so the button opens ItineraryMapActivity with the Itinerary this row
        // currently shows, passed as the itinerary extra.
        convertView.findViewById(R.id.show_on_map).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mapIntent = new Intent(getContext(), ItineraryMapActivity.class);
                mapIntent.putExtra("itinerary", item);
                AppState.startActivity(fragment, mapIntent);
            }
        });

        // Total count in parentheses, e.g. "(5)", next to the remaining count.
        int contractSize = item.getContractArrayList().size();
        contractCount.setText("(" + contractSize + ")");
    }

}

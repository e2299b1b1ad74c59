/*
 * Binds a list of prescriptions to rows of a RecyclerView. Each row shows the order id, user name,
 * date, status and user image. A tap on the row opens DetailActivity with the prescription's id as
 * the "prescriptionId" extra. The adapter keeps the list it is given, so getItemCount follows that
 * list's current size.
 */
package com.welsavio.eprescription.pharmestric.phradapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welsavio.eprescription.R;
import com.welsavio.eprescription.activity.DetailActivity;
import com.welsavio.eprescription.models.PrescriptModels;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PhrPrescriptAdapter extends RecyclerView.Adapter<PhrPrescriptAdapter.ViewHolder> {


    ArrayList<PrescriptModels.Prescription> arrayList;
    Context context;

    /**
     * The context is used later to start DetailActivity from row taps.
     */
    public PhrPrescriptAdapter(Context context, ArrayList<PrescriptModels.Prescription> arrayList) {
        this.context = context;
        this.arrayList = arrayList;

    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        // attachToRoot is false because the RecyclerView adds the row view itself; the parent is
        // passed only for layout parameters.
        return new ViewHolder(layoutInflater.inflate(R.layout.item_prescripts,viewGroup,false));

    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        final PrescriptModels.Prescription model = arrayList.get(i);

        // For example, an id of 42 shows as "ORDER ID 42".
        viewHolder.txtOrderid.setText("ORDER ID "+ model.getPrescriptionId());

        viewHolder.txtName.setText(model.getUserName());
        // The PDF label is hidden in every row.
        viewHolder.txtPdf.setVisibility(View.GONE);
        viewHolder.txtDate.setText(model.getDate());

        viewHolder.txtStatus.setText(model.getStatus());

        // getUserImage must be non-null, since equals is called on it. An empty value shows the
        // placeholder, also in a row recycled from another prescription.
        if(!model.getUserImage().equals(""))
        {
            Picasso.get().load(model.getUserImage()).placeholder(R.mipmap.ic_placeholder).into(viewHolder.imgPrecipt);
        }
        else
        {
            Picasso.get().load(R.mipmap.ic_placeholder).into(viewHolder.imgPrecipt);
        }



        // A new listener is set on each bind, so a recycled row opens the prescription now bound
        // to it. model is final so that the anonymous class can capture it.
        viewHolder.relMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, DetailActivity.class);
                intent.putExtra("prescriptionId",model.getPrescriptionId());
                context.startActivity(intent);
            }
        });


    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    /**
     * Looks up the row's views once, when the row is created, so binding does not search the
     * layout again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView imgPrecipt, imgPdf;
        TextView txtOrderid, txtName, txtPdf, txtDate, txtStatus;
        RelativeLayout relMain;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            imgPrecipt = itemView.findViewById(R.id.imgPrecipt);
            imgPdf = itemView.findViewById(R.id.imgPdf);
            txtOrderid = itemView.findViewById(R.id.txtOrderid);
            txtName = itemView.findViewById(R.id.txtName);
            txtPdf = itemView.findViewById(R.id.txtPdf);
            txtDate = itemView.findViewById(R.id.txtDate);
            relMain = itemView.findViewById(R.id.relMain);
            txtStatus = itemView.findViewById(R.id.txtStatus);

        }
    }






}

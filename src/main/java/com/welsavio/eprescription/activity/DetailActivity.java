/*
 * Loads one prescription from the server and shows its details, letting the user open up to three
 * attached files full screen, open a chat or change the status. onCreate reads the prescription id
 * and preferences, and init binds the views to one shared click listener. Every onResume posts
 * message 100 to the handler, which sends a Volley POST and, on success, fills the views and
 * stores the pharmacist id, status and file URLs. The click listener and popup menu read those
 * stored values, so they only have data after a response with status "success" has arrived.
 */
package com.welsavio.eprescription.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.welsavio.eprescription.Chatting.Chating;
import com.welsavio.eprescription.R;
import com.welsavio.eprescription.models.DetailModel;
import com.welsavio.eprescription.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing the popup listener lets the option menu built in openMenu send its item taps to
 * onMenuItemClick on this activity.
 */
public class DetailActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {

    ImageView imgBack,imgDetail,imgChat,imgOption;
    TextView txtOrderid,txtOrderDate,txtDrName,txtFullname,txtAddress,txtDob,txtMrn,txtHealthCard,txtNumber,txtPicklocation,txtPickupTime,txtItemLike;
    Button btnStatus;

    RelativeLayout rel_file1,rel_file2,rel_file3;
    ImageView img_file1,img_file2,img_file3;
    TextView txt_file1,txt_file2,txt_file3;
    /**
     * Filled by each successful response and read by the file-row clicks; they stay null until the
     * first load succeeds.
     */
    String file1url,file2url,file3url;
    ScrollView scrollView;
    ProgressBar progressBar;
    /**
     * Overwritten in onCreate with the intent extra, and resent unchanged on every reload.
     */
    String prescriptionId="";

    /**
     * PharmacistId decides which menu openMenu inflates, and pStatus is handed to UpdateStatus as
     * the current selection. Both come from the last successful response.
     */
    String PharmacistId,pStatus;

    /**
     * Replaced by every parsed response, including ones whose status is not "success".
     */
    DetailModel detailModel;
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        // Holds the signed-in user's id, token and type, which the request body and both menus
        // read.
        sharedPreferences=getSharedPreferences(Utils.sharedfilename, Context.MODE_PRIVATE);
        prescriptionId=getIntent().getStringExtra("prescriptionId");
        init();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The request runs on every resume, not just on creation. Coming back from UpdateStatus or
        // a chat therefore reloads the prescription and shows any new status.
        progressBar.setVisibility(View.VISIBLE);
        handler.sendEmptyMessage(100);
    }
    private void init() {
        progressBar=findViewById(R.id.progressBar);
        imgBack=findViewById(R.id.imgBack);
        imgDetail=findViewById(R.id.imgDetail);
        imgChat=findViewById(R.id.imgChat);
        btnStatus=findViewById(R.id.btnStatus);
        txtOrderid=findViewById(R.id.txtOrderid);
        txtOrderDate=findViewById(R.id.txtOrderDate);
        txtDrName=findViewById(R.id.txtDrName);
        txtFullname=findViewById(R.id.txtFullname);
        txtAddress=findViewById(R.id.txtAddress);
        txtDob=findViewById(R.id.txtDob);
        txtMrn=findViewById(R.id.txtMrn);
        txtHealthCard=findViewById(R.id.txtHealthCard);
        txtNumber=findViewById(R.id.txtNumber);
        txtPicklocation=findViewById(R.id.txtPicklocation);
        txtPickupTime=findViewById(R.id.txtPickupTime);
        txtItemLike=findViewById(R.id.txtItemLike);
        scrollView=findViewById(R.id.scrollView);
        imgOption=findViewById(R.id.imgOption);

        rel_file1=findViewById(R.id.rel_file1);
        rel_file2=findViewById(R.id.rel_file2);
        rel_file3=findViewById(R.id.rel_file3);
        img_file1=findViewById(R.id.img_file1);
        img_file2=findViewById(R.id.img_file2);
        // The three file rows each have an icon view and a name label; the response handler fills
        // or hides them.
        img_file3=findViewById(R.id.img_file3);txt_file1=findViewById(R.id.txt_file1);txt_file2=findViewById(R.id.txt_file2);txt_file3=findViewById(R.id.txt_file3);
        // All rows share one listener, which tells them apart by view id.
        rel_file1.setOnClickListener(clickListener);rel_file2.setOnClickListener(clickListener);rel_file3.setOnClickListener(clickListener);

        imgChat.setOnClickListener(clickListener);
        imgOption.setOnClickListener(clickListener);
        imgBack.setOnClickListener(clickListener);

    }
    View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each file row opens FullImage with that row's URL under the "file" extra; the back
            // arrow just closes this screen.
            switch (v.getId()){
                case R.id.imgBack:
                    finish();
                    break;
                case R.id.imgOption:
                    openMenu();
                    break;
                case R.id.rel_file1:
                    Intent intent1=new Intent(DetailActivity.this,FullImage.class);
                    intent1.putExtra("file",file1url);
                    startActivity(intent1);
                    break;
                case R.id.rel_file2:
                    Intent intent2=new Intent(DetailActivity.this,FullImage.class);
                    intent2.putExtra("file",file2url);
                    startActivity(intent2);
                    break;
                case R.id.rel_file3:
                    Intent intent3=new Intent(DetailActivity.this,FullImage.class);
                    intent3.putExtra("file",file3url);
                    startActivity(intent3);
                    break;
            }
        }
    };

    private void openMenu()
    {
        // Both menus act on the loaded prescription: until a load succeeds there is none.
        if (detailModel == null || detailModel.getPrescriptionDetail() == null) {
            return;
        }
        PopupMenu popup = new PopupMenu(this, imgOption);
        popup.setOnMenuItemClickListener(this);
        //Inflating the Popup using xml file
        if(PharmacistId.equals(sharedPreferences.getString(Utils.userId,""))){
            popup.getMenuInflater()
                    .inflate(R.menu.options, popup.getMenu());
        }else {
            popup.getMenuInflater()
                    .inflate(R.menu.optionchat, popup.getMenu());
        }
        popup.show();
    }
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()){
            // The chat partner depends on the stored user type: a "User" chats with the
            // pharmacist, and any other type chats with the patient user. The receiver id, name
            // and image all come from the same side.
            case R.id.chat:
                Intent intentchat=new Intent(DetailActivity.this, Chating.class);
                if(sharedPreferences.getString(Utils.userType,"").equals("User")){
                    intentchat.putExtra("receiver_id", detailModel.getPrescriptionDetail().getPharmacistId());
                    intentchat.putExtra("name", detailModel.getPrescriptionDetail().getPharmacistName());
                    intentchat.putExtra("user_image", detailModel.getPrescriptionDetail().getPharmacistImage());
                }else {
                    intentchat.putExtra("receiver_id", detailModel.getPrescriptionDetail().getUserId());
                    intentchat.putExtra("name", detailModel.getPrescriptionDetail().getUserName());
                    intentchat.putExtra("user_image", detailModel.getPrescriptionDetail().getUserImage());
                }
                startActivity(intentchat);
                return true;
            case R.id.updateStatus:
                // UpdateStatus gets the current status, so it can preselect it, and the
                // prescription id from the loaded detail.
                Intent intent=new Intent(this, UpdateStatus.class);
                Log.e("selectedStatus",""+pStatus);
                intent.putExtra("selectedStatus",pStatus);
                intent.putExtra("prescriptionId",detailModel.getPrescriptionDetail().getPrescriptionId());
                startActivity(intent);
                return true;

            // Returning false for unknown items leaves them to other handlers.
            default:return false;
        }
    }

    /**
     * Only message 100 starts a load; any other message is ignored.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            if(msg.what==100){
                // The body carries the stored user id and login token along with the prescription
                // id. A JSONException is only printed, and the request is still sent with whatever
                // fields were already put.
                JSONObject object=new JSONObject();
                try {
                    object.put("userId",sharedPreferences.getString(Utils.userId,""));
                    object.put("loginToken",sharedPreferences.getString(Utils.loginToken,""));
                    object.put("prescriptionId",prescriptionId);
                    Log.e("detailSenddata",""+prescriptionId);
                }catch (JSONException e){
                    e.printStackTrace();
                }
                // A POST to the base URL plus "getPrescriptionsDetail"; the listeners below run on
                // the main thread, so they can touch views directly.
                JsonObjectRequest objectRequest=new JsonObjectRequest(Request.Method.POST, Utils.base_url + "getPrescriptionsDetail", object, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("DetailBooksResponse",response.toString());
                        Gson gson = new GsonBuilder().create();
                        // The whole response is mapped onto DetailModel, and its status string
                        // alone decides between filling the screen and showing the server message.
                        detailModel=gson.fromJson(response.toString(),DetailModel.class);
                        if(detailModel.getStatus().equals("success")){
                            progressBar.setVisibility(View.GONE);
                            scrollView.setVisibility(View.VISIBLE);
                            // Stored here so openMenu and onMenuItemClick can use the pharmacist
                            // id and status without reading the model again.
                            PharmacistId=detailModel.getPrescriptionDetail().getPharmacistId();
                            txtOrderid.setText("Order Id: "+detailModel.getPrescriptionDetail().getPrescriptionId());
                            txtDrName.setText(detailModel.getPrescriptionDetail().getPharmacistName());
                            txtFullname.setText(detailModel.getPrescriptionDetail().getFullName());
                            txtAddress.setText(detailModel.getPrescriptionDetail().getAddress());
                            txtDob.setText(detailModel.getPrescriptionDetail().getDob());
                            txtNumber.setText(detailModel.getPrescriptionDetail().getPhoneNumber());
                            txtMrn.setText(detailModel.getPrescriptionDetail().getMrn());
                            pStatus=detailModel.getPrescriptionDetail().getStatus();
                            btnStatus.setText(pStatus);



                            // An empty health card value shows the text "None" instead of a blank
                            // field.
                            if(detailModel.getPrescriptionDetail().getHealthCard().equals("")){
                                txtHealthCard.setText("None");

                            }else {
                                txtHealthCard.setText(detailModel.getPrescriptionDetail().getHealthCard());
                            }
                            txtPickupTime.setText(detailModel.getPrescriptionDetail().getPickupTime());
                            txtItemLike.setText(detailModel.getPrescriptionDetail().getExtraInfo());
                            String file1 = detailModel.getPrescriptionDetail().getFile1();
                            // The first file also serves as the large header image, loaded only
                            // when its URL is not empty.
                            if (!file1.equals("")) {
                                Picasso.get().load(file1).placeholder(R.mipmap.ic_placeholder).into(imgDetail);
                            }

                            file1url=detailModel.getPrescriptionDetail().getFile1();
                            file2url=detailModel.getPrescriptionDetail().getFile2();
                            file3url=detailModel.getPrescriptionDetail().getFile3();

                            // Each label shows the last path segment. For example, "a/b/scan.jpg"
                            // splits into ["a","b","scan.jpg"], and index length-1 gives
                            // "scan.jpg". An empty URL splits into [""], so the label stays blank.
                            txt_file1.setText(file1url.split("/")[file1url.split("/").length-1]);
                            txt_file2.setText(file2url.split("/")[file2url.split("/").length-1]);
                            txt_file3.setText(file3url.split("/")[file3url.split("/").length-1]);

                            // The test is a plain substring match anywhere in the URL.
                            // "x/report.docx" matches "doc" and gets the document icon. In this
                            // branch the row's visibility is not changed, so it stays as the
                            // layout or an earlier load left it.
                            if (file1url.contains("pdf")||file1url.contains("doc")) {
                                img_file1.setImageResource(R.mipmap.ic_pdf);
                            }else {
                                // A non-document URL that is empty hides the row. Otherwise the
                                // row is made visible and a thumbnail is loaded, with a
                                // placeholder shown until it arrives.
                                if (file1url.equals("")) {
                                    rel_file1.setVisibility(View.GONE);
                                }else {
                                    rel_file1.setVisibility(View.VISIBLE);
                                    Picasso.get().load(file1url).placeholder(R.mipmap.ic_placeholder).into(img_file1);
                                }
                            }

                            // The same rules as for the first file, applied to the second row.
                            if (file2url.contains("pdf")||file2url.contains("doc")) {
                                img_file2.setImageResource(R.mipmap.ic_pdf);
                            }else {
                                if (file2url.equals("")) {
                                    rel_file2.setVisibility(View.GONE);
                                }else {
                                    rel_file2.setVisibility(View.VISIBLE);
                                    Picasso.get().load(file2url).placeholder(R.mipmap.ic_placeholder).into(img_file2);
                                }
                            }

                            // The same rules again, applied to the third row.
                            if (file3url.contains("pdf")||file3url.contains("doc")) {
                                img_file3.setImageResource(R.mipmap.ic_pdf);
                            }else {
                                if (file3url.equals("")) {
                                    rel_file3.setVisibility(View.GONE);
                                }else {
                                    rel_file3.setVisibility(View.VISIBLE);
                                    Picasso.get().load(file3url).placeholder(R.mipmap.ic_placeholder).into(img_file3);
                                }
                            }


                        }else {
                            // When the status is not "success", the content is not updated and
                            // only the server's message is shown.
                            progressBar.setVisibility(View.GONE);
                            // Left before the answer came: there is no window for a dialog
                            if (isFinishing()) {
                                return;
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(DetailActivity.this);
                            builder.setTitle(R.string.notifications);
                            builder.setMessage(detailModel.getMessage());
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network or parse error only hides the spinner; no message is shown and
                        // the content is left as it was.
                        progressBar.setVisibility(View.GONE);
                    }
                });
                // The retry policy has a zero timeout and a maximum retry count of -1, so Volley
                // does not retry a failed attempt.
                objectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
                // Caching is off, so each resume fetches fresh data instead of a stored copy.
                objectRequest.setShouldCache(false);
                // The request goes into the request queue that Utils provides for this context.
                Utils.getRequestQueue(DetailActivity.this).add(objectRequest);

            }
        }
    };
}

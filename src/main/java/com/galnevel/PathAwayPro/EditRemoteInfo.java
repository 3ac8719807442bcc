/*
 * Edits one remote entry: values arrive as launch intent extras, fill a form, and go back as
 * result extras under the same keys plus "returnStatus" and "oldname". The service spinner lists
 * an "Automatic" option followed by the services read from RemoteDB, and each selection reruns
 * initServiceOptions to show or hide the account, address and options sections. A remoteType
 * starting with "send" uses the send-ID spinner and field, while other types use the retrieve
 * field; a "share" prefix adds the share checkbox. For PWGPSTracker on a new non-send entry, a
 * contact picker result goes through onActivityResult to contactPicked. Save validates the fields,
 * then finishes with RESULT_OK; cancel and back finish with RESULT_CANCELED.
 */
package com.galnevel.PathAwayPro;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;

public class EditRemoteInfo extends AbstractPermissionActivity {
    /**
     * Contacts read permission, handed to the base class through getDesiredPermissions; it is
     * needed only by the contact picker and the contact queries.
     */
    private static final String[] PERMS={
            Manifest.permission.READ_CONTACTS
    };

    /**
     * Labels of the send-ID spinner; a spinner position indexes this array, so order must match
     * the adapter built from it.
     */
    String [] remoteIDListItems;
    /**
     * Index 0 is the built-in automatic option and index i >= 1 is database service i-1; spinner
     * positions and selectedServiceIndex index this array directly.
     */
    RemoteServiceDBInfoType [] remoteDBServiceList;

    public String thumbnailPath=null;
    public String imagePath = null;
    public String imageTitle = null;
    public String finalResult=null;
    public Boolean newStart=Boolean.valueOf(true);
    public Boolean shareLocation=Boolean.valueOf(true);
    /**
     * Read from the "isNew" extra; it picks the title, enables the contact picker, and chooses
     * "DB_ADDED" over "DB_SAVED" on save.
     */
    private Boolean isNew=Boolean.valueOf(false);    //This is so we know whether we're creating a new entry or editing an existing one.
    public Boolean isLargeScreen=Boolean.valueOf(false);
    public Boolean isCustomPubDate=Boolean.valueOf(false);
    int styleStart=-1;
    int cursorLoc=0;
    int screenDensity=0;
    /**
     * Spinner position of the chosen service in remoteDBServiceList; initServiceOptions reads its
     * sendtype or retrievetype.
     */
    int selectedServiceIndex=0;
    int coordIndex=0;
    /**
     * Prefix decides the form: "send..." uses the send-ID section, "share..." shows the share
     * checkbox, anything else uses the retrieve field.
     */
    String remoteType="";
    String remoteIDType="";
    String folder="";
    String name="";
    String notes="";
    String iconStr="";
    int returnID = 0;
    /**
     * Name as it arrived, returned unchanged as "oldname" beside the possibly edited "name".
     */
    String originalName="";
    String serviceStr=""; //name of the selected remote service
    String addressStr=""; //address used by the selected remote service
    String accountName="";
    String accountPass="";
    int color=Color.BLUE;
    /**
     * 1 or 0 from the share checkbox for "share" types; other types return the value passed in,
     * defaulting to 1.
     */
    int status=1;

    @Override
    protected String[] getDesiredPermissions() {
        return(PERMS);
    }

    @Override
    protected void onPermissionDenied() {
        // The form still opens; only the contact picker is left out.
        Toast
                .makeText(this, "You have not given permission to access your Contacts.",
                        Toast.LENGTH_LONG).show();
        // The form is built before the contacts section is hidden, because findViewById only finds
        // that view once onReady has set the content view.
        onReady();
        findViewById(R.id.section_contacts).setVisibility(View.GONE);
    }

    @Override
    public void onReady() {
        Bundle extras=getIntent().getExtras();
        if(extras!=null) {
            // Missing extras keep the field defaults: isNew false, status 1, color blue, and the
            // string fields stay "" when the null checks below skip them.
            isNew=extras.getBoolean("isNew", false);
            returnID=extras.getInt("ID");
            remoteType=extras.getString("remoteType");
            // Both fields start from the same extra; only name is later overwritten from the form.
            originalName=name = extras.getString("name");
            notes=extras.getString("notes");
            iconStr=extras.getString("iconStr");
            status=extras.getInt("status", 1);

            String service=extras.getString("service");
            if (service != null) {
                serviceStr = service;
            }
            String address=extras.getString("address");
            if (address != null) {
                addressStr = address;
            }
            // This local shadows the field of the same name, so the field keeps the value read
            // from "remoteType" above and only remoteIDType is set here.
            String remoteType = extras.getString("remoteIDType");
            if (remoteType != null) {
                remoteIDType = remoteType;
            }
            String aName = extras.getString("accountName");
            if (aName != null) {
                accountName = aName;
            }
            String aPass = extras.getString("password");
            if (aPass != null) {
                accountPass = aPass;
            }
            color=extras.getInt("color", Color.BLUE);
        }

        setContentView(R.layout.editremote);

        final PathAwayApp myApp = (PathAwayApp) getApplicationContext();

        String title="";
        if(isNew){
            title="New";
        }
        else{
            title="Edit";
        }

        setTitle(title);

        ((EditText) findViewById(R.id.name)).setText(name);

        //NEW CHOICE OF SERVICE
        final Spinner spinner=(Spinner) EditRemoteInfo.this.findViewById(R.id.servicespinner);
        // Services come from the database on each build of the form; a null list still leaves room
        // for the automatic option.
        RemoteDB remoteDB=new RemoteDB(this);
        RemoteServiceDBInfoType [] tempServiceList=remoteDB.getRemoteServiceDBInfo(this, 0);
        //one extra slot in front for the automatic option
        int nPossibleServices=1;
        if(tempServiceList!=null){
            nPossibleServices=tempServiceList.length + 1;
        }
        // Example: 3 database services give an array of 4, the loop copying tempServiceList[0..2]
        // into slots 1..3.
        remoteDBServiceList=new RemoteServiceDBInfoType[nPossibleServices];
        //This fills out the automatic selection default
        if (remoteDBServiceList != null) {
            // The automatic entry has an empty name, so a stored service of "" selects index 0,
            // and it uses HTTP GET for both directions.
            RemoteServiceDBInfoType autoOption = new RemoteServiceDBInfoType();
            autoOption.name="";
            autoOption.desc="Automatic";
            autoOption.sendtype="HTTP GET";
            autoOption.retrievetype="HTTP GET";
            remoteDBServiceList[0]=autoOption;

            int startAt = 1;    //We started at 1 because our first option is the automatic. This now skips #0
            for (int i = startAt, j = 0; i < nPossibleServices; i++, j++) {
                remoteDBServiceList[i] = tempServiceList[j];
            }
        }
        if(nPossibleServices>0){
            String [] serviceItems=new String[nPossibleServices];
            int defaultIndex=0;
            // Finds the spinner position of the stored service; if no name matches, position 0
            // (automatic) stays selected.
            for(int i=0; i < nPossibleServices; i++){
                String sN=remoteDBServiceList[i].name;
                if(serviceStr.equals(sN)){
                   defaultIndex=i;
                   selectedServiceIndex=i;
                }
                serviceItems[i]=remoteDBServiceList[i].desc;
            }
            ArrayAdapter<String> adapter=new ArrayAdapter<String>(EditRemoteInfo.this, android.R.layout.simple_spinner_item, serviceItems);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setSelection(defaultIndex);
            // Keeps serviceStr and selectedServiceIndex in step with the spinner and reapplies
            // section visibility for the new service.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View vw, int position, long id) {
                    serviceStr = remoteDBServiceList[position].name;
                    selectedServiceIndex=position;
                    initServiceOptions();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }

        if(serviceStr.equals("PWGPSTracker")){
            ;
        }
        // With this feature off the service, address and account sections stay hidden, and
        // initServiceOptions is gated on the same flag, so nothing shows them again.
        if(!Globals.featureRemoteServicesOptions){
            ((RelativeLayout) findViewById(R.id.section_service)).setVisibility(View.GONE);
            ((RelativeLayout) findViewById(R.id.section_address)).setVisibility(View.GONE);
            ((RelativeLayout) findViewById(R.id.section_accountinfo)).setVisibility(View.GONE);
        }

        if(!Globals.featureMultipleRemoteSendLocations){
            ((RelativeLayout) findViewById(R.id.sectionname)).setVisibility(View.GONE);
        }

        RelativeLayout contactsSection=(RelativeLayout) findViewById(R.id.section_contacts);
        // Send types identify the sender through the send-ID section; the retrieve-ID section and
        // contact picker are hidden for them.
        if(remoteType.startsWith("send")){
            ((RelativeLayout) findViewById(R.id.section_retrieveremoteid)).setVisibility(View.GONE);

            //IF WE IDENTIFY A SEND TYPE, THERE WILL BE CALLER IDENTITY OPTIONS THAT CAN BE SET.
            final Spinner remoteIDSpinner = (Spinner) findViewById(R.id.remoteidspinner);
            if(!serviceStr.equals("PWGPSTracker")) {
                String aboutUIDLabel=getResources().getString(R.string.aboutuidlabel);
                String aboutEmailLabel=getResources().getString(R.string.aboutemaillabel);
                String aboutOtherLabel=getResources().getString(R.string.pw59otherstring);
                // These literal values are what remoteIDType stores and compares; "Other" is the
                // only choice that shows the free-text field.
                remoteIDListItems = new String[] {"Email", "UID", "Other",};
                int nIDItems = remoteIDListItems.length;
                ArrayAdapter<String> remoteIDAdapter = new ArrayAdapter<String>(EditRemoteInfo.this, android.R.layout.simple_spinner_item, remoteIDListItems);
                remoteIDAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                remoteIDSpinner.setAdapter(remoteIDAdapter);
                //iterate through isting items to select the remote ID type already entered for user
                int defaultSelection = 0;
                // Example: a stored "UID" selects position 1; a stored value not in the list, such
                // as "", leaves position 0 ("Email") selected.
                for (int i = 0; i < nIDItems; i++) {
                    if (remoteIDType.equals(remoteIDListItems[i])) {
                        defaultSelection = i;
                        break;
                    }
                }
                // The free-text field starts hidden unless the stored type is "Other"; the
                // listener below toggles it on later changes.
                if (!remoteIDType.equals("Other")) {
                    ((EditText) findViewById(R.id.othersendremoteid)).setVisibility(View.GONE);
                }
                remoteIDSpinner.setSelection(defaultSelection);
                remoteIDSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        // The "Other" field is shown only while "Other" is chosen, and saveData
                        // only requires it to be non-empty in that case.
                        remoteIDType = remoteIDListItems[position].toString();
                        EditText oText = (EditText) findViewById(R.id.othersendremoteid);
                        if (!remoteIDType.equals("Other")) {
                            oText.setVisibility(View.GONE);
                        }else{
                            oText.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }else {
                //for PWGPSTracker Engine - stop choice of UID or email and assume PWGPSTracker account email address
                remoteIDType = "Other";
                remoteIDSpinner.setVisibility(View.GONE);
            }

            if(serviceStr.equals("PWGPSTracker")){
                ((TextView) findViewById(R.id.l_section_sendremoteid)).setText(R.string.pw59displaynamestring);
            }

            ((EditText) findViewById(R.id.othersendremoteid)).setText(accountName);
            contactsSection.setVisibility(View.GONE);
        }else{
            ((RelativeLayout) findViewById(R.id.section_sendremoteid)).setVisibility(View.GONE);
            // The retrieve field holds the display name for PWGPSTracker and the account name
            // otherwise; saveData reads it back the same way.
            EditText retrieveID=(EditText) findViewById(R.id.retrieveremoteid);
            //Change the prompt if PWGPSTracker...
            if(serviceStr.equals("PWGPSTracker")){
                retrieveID.setText(name);
                ((TextView) findViewById(R.id.l_section_retrieveremoteid)).setText(R.string.pw59displaynamestring);

                //here is where we can add the options of browsing for a contact to fill in Name and email for PWGPSTracker
                if(isNew){
                    // Only a new PWGPSTracker retrieve entry gets the picker; existing entries
                    // hide it.
                    contactsSection.setVisibility(View.VISIBLE);
                    final Button buttonSelContact=(Button) findViewById(R.id.selectcontact);
                    buttonSelContact.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Uri uri=Uri.parse("content://contacts");
                                Intent pickContactIntent=new Intent(Intent.ACTION_PICK, uri);
                                // Setting the email MIME type makes the picker return an email
                                // data row, whose columns contactPicked reads by name.
                                pickContactIntent.setType("vnd.android.cursor.dir/email_v2");// Show email as interface data type
                                startActivityForResult(pickContactIntent, ACTIVITY_PICK_CONTACT);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }else{
                    contactsSection.setVisibility(View.GONE);
                }
            }else {
                retrieveID.setText(accountName);
            }
        }

        EditText editText=(EditText) findViewById(R.id.address);
        editText.setText(addressStr);

        editText=(EditText) findViewById(R.id.accountname);
        editText.setText(accountName);

        editText=(EditText) findViewById(R.id.accountpass);
        editText.setText(accountPass);

        // Runs after the fields are filled; the PWGPSTracker block below runs later, so its
        // visibility settings override those made here.
        initServiceOptions();
        if(serviceStr.equals("PWGPSTracker")){
            //This is where we will be able to choose PWGPSTracker name and email address
            RelativeLayout accountSection=(RelativeLayout) findViewById(R.id.section_accountinfo);
            // PWGPSTracker keeps the account section only for non-send types, relabels the name
            // field as email, and hides the password label and field.
            if(remoteType.startsWith("send")){
                accountSection.setVisibility(View.GONE);
            }else{
                accountSection.setVisibility(View.VISIBLE);
            }
            TextView accountEmail=(TextView) findViewById(R.id.l_accountname);
            accountEmail.setText(R.string.aboutemaillabel);
            TextView accountPwd=(TextView) findViewById(R.id.l_accountpassword);
            accountPwd.setVisibility(View.GONE);
            EditText editPwd=(EditText) findViewById(R.id.accountpass);
            editPwd.setVisibility(View.GONE);
        }

        CheckBox shareLocationBox=(CheckBox) findViewById(R.id.sharelocation);
        // Any nonzero status counts as shared; saveData writes it back as exactly 1 or 0.
        if(remoteType.startsWith("share")){
            if(status!=0) {
                shareLocationBox.setChecked(true);
            }else {
                shareLocationBox.setChecked(false);
            }
        }else {
            shareLocationBox.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.l_options)).setVisibility(View.GONE);
        }

        final Button button=(Button) findViewById(R.id.save);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveData();
            }
        });

        final Button buttonCancel=(Button) findViewById(R.id.cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDialog();
            }
        });
    }

    /**
     * Called by the cancel button and by back; the caller receives RESULT_CANCELED with
     * returnStatus "DBINFOEDIT_CANCELLED".
     */
    private void cancelDialog() {

        Bundle bundle=new Bundle();
        bundle.putString("returnStatus", "DBINFOEDIT_CANCELLED");
        Intent mIntent=new Intent();
        mIntent.putExtras(bundle);
        setResult(RESULT_CANCELED, mIntent);
        EditRemoteInfo.this.finish();
    }

    /**
     * Which transport applies depends on direction: send types read sendtype, others retrievetype,
     * of the selected service entry.
     */
    private void initServiceOptions(){ //THIS REFERENCES GLOBAL VARIABLES AND REMOTES THAT HAVE ALREADY BEEN RETRIEVED FROM DATABASE

        //NOW we have service list setup so this will be able to control further options.
        if(Globals.featureRemoteServicesOptions){
            String getUsing=remoteType.startsWith("send")?remoteDBServiceList[selectedServiceIndex].sendtype:remoteDBServiceList[selectedServiceIndex].retrievetype;
            // SMS services show the account and address sections; every branch hides the options
            // section.
            if(getUsing.equals("SMS")){
                ((RelativeLayout) findViewById(R.id.section_accountinfo)).setVisibility(View.VISIBLE);
                ((RelativeLayout) findViewById(R.id.section_address)).setVisibility(View.VISIBLE);
                ((RelativeLayout) findViewById(R.id.section_options)).setVisibility(View.GONE);
            }else{
                RelativeLayout accountSection= (RelativeLayout) findViewById(R.id.section_accountinfo);
                if(serviceStr.equals("PWFindMe")){
                    accountSection.setVisibility(View.GONE);
                }else {
                    accountSection.setVisibility(View.VISIBLE);
                }
                // An empty serviceStr means the automatic option, which hides the password field
                // and its label.
                if(serviceStr.length()==0){
                    ((EditText) findViewById(R.id.accountpass)).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.l_accountpassword)).setVisibility(View.GONE);
                }
                ((RelativeLayout) findViewById(R.id.section_address)).setVisibility(View.GONE);
                ((RelativeLayout) findViewById(R.id.section_options)).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns each distinct email once, in the sort order below, keeping the spelling of the first
     * row seen.
     */
    public ArrayList<String> getNameEmailDetails() {
        ArrayList<String> emails = new ArrayList<>();
        HashSet<String> emailSet = new HashSet<>();
        ContentResolver cr = getContentResolver();
        String[] projection = new String[] {
                ContactsContract.CommonDataKinds.Email._ID,
                ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Email.PHOTO_ID,
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID };
        // Excludes rows whose email value is empty.
        String selection = ContactsContract.CommonDataKinds.Email.DATA + " NOT LIKE ''";
// Each contact must have an email address
// Names that are not email addresses sort first, then by name and email
        String sortOrder = "CASE WHEN " + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
                + " NOT LIKE '%@%' THEN 1 ELSE 2 END, "
                + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + ", "
                + ContactsContract.CommonDataKinds.Email.DATA + " COLLATE NOCASE";
        Cursor cemail = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                projection,
                selection,
                null,
                sortOrder);
        if(cemail.moveToFirst()){
            do{
                String name=cemail.getString(1);
                String email=cemail.getString(3);
                if(emailSet.add(email.toLowerCase())){
                    emails.add(email);
                }
            }while(cemail.moveToNext());
        }
        cemail.close();
        return(emails);
    }

    /**
     * Scans every email row and fills the form from the first whose contact id equals lookupID, so
     * a contact with several emails uses the first in sort order.
     */
    public void fillContactDetails(String lookupID){
        EditText nameEdit=null;
        // Only the exact value "send" targets the name field; other send-prefixed types fall to
        // the else branch and are routed by service.
        if(remoteType.equals("send")) {
            nameEdit = (EditText) findViewById(R.id.name); ///THIS FILLS OUT NAME, NOT THE REMOTEID (since intended to send)
        }else{
            if(serviceStr.equals("PWGPSTracker")){
                nameEdit = (EditText) findViewById(R.id.retrieveremoteid); //this is to put display name in this field
            }else {
                nameEdit = (EditText) findViewById(R.id.name); ///THIS FILLS OUT NAME, NOT THE REMOTEID (since intended to send)
            }
        }
        EditText accountEdit=(EditText)findViewById (R.id.accountname);
        ArrayList<String> emails = new ArrayList<>();
        HashSet<String> emailSet = new HashSet<>();
        ContentResolver cr = getContentResolver();

        String[] projection = new String[] {
                ContactsContract.CommonDataKinds.Email._ID,
                ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Email.PHOTO_ID,
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID };
        String selection = ContactsContract.CommonDataKinds.Email.DATA + " NOT LIKE ''";
// Each contact must have an email address
// Names that are not email addresses sort first, then by name and email
        String sortOrder = "CASE WHEN " + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
                + " NOT LIKE '%@%' THEN 1 ELSE 2 END, "
                + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + ", "
                + ContactsContract.CommonDataKinds.Email.DATA + " COLLATE NOCASE";
        Cursor cemail = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                projection,
                selection,
                null,
                sortOrder);
        if(cemail.moveToFirst()){
            do{
                String rawContactID=cemail.getString(0);
                String contactID=cemail.getString(4);
                //The data we need is the address "Entry #" which is "data1" in Email table
                String name=cemail.getString(1);
                String email=cemail.getString(3);
                Log.d("CONTACTS", "Contact rawid: "+rawContactID+" thisid: "+contactID+" name: "+name+" email:"+email);
                // Rows are compared by contact id, not row id, and the loop stops at the first
                // match; with no match the fields are left as they are.
                if(contactID.equals(lookupID)){ //MIGHT conflict if same name imported from multiple email accounts
                    nameEdit.setText(name);
                    // The email is stored lowercased here, while contactPicked stores it as
                    // returned.
                    accountEdit.setText(email.toLowerCase());
                    break;
                }
            }while(cemail.moveToNext());
        }
        cemail.close();
    }

    /**
     * Fills the name and email fields from the row the picker returned; any failure is printed and
     * the fields keep what was set before it.
     */
    private void contactPicked(Intent data) {
        String[] projection = new String[] {
                ContactsContract.CommonDataKinds.Email._ID,
                ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Email.PHOTO_ID,
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID };

        EditText nameEdit=null;
        if(remoteType.equals("send")) {
            nameEdit = (EditText) findViewById(R.id.name); ///THIS FILLS OUT NAME, NOT THE REMOTEID (since intended to send)
        }else{
            if(serviceStr.equals("PWGPSTracker")){
                nameEdit = (EditText) findViewById(R.id.retrieveremoteid); //this is to put display name in this field
            }else {
                nameEdit = (EditText) findViewById(R.id.name); ///THIS FILLS OUT NAME, NOT THE REMOTEID (since intended to send)
            }
        } //this is to put display name in this field
        EditText accountEdit=(EditText)findViewById (R.id.accountname);// accountedit for sending email address
        Cursor cursor=null;
        try {
            ContentResolver cr=getContentResolver();
            Uri result=data.getData();
            // A null projection returns all columns of the picked row, so columns are found by
            // name instead of by index.
            cursor=getContentResolver().query(result, null, null, null, null);
            cursor.moveToFirst();
            String Id=cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            String contactId=cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
            String name=cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            Log.e("Name :", name);
            String email=cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
            Log.e("Email", email);
            nameEdit.setText(name);
            accountEdit.setText(email);
            Log.d("CONTACTS", "contactPicked rawid: "+Id+" thisid: "+contactId);

            // Rewinds and logs each non-null column of every row returned, for inspecting what the
            // picker supplied.
            cursor.moveToFirst();
            do{
                int nCols=cursor.getColumnCount();
                for(int i=0; i<nCols; i++){
                    String gCol=cursor.getString(i);
                    if(gCol!=null){
                        Log.d("GetContact","EditRemoteInfo GetContact("+i+") = "+gCol);
                    }
                }
            }while(cursor.moveToNext());
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled or failed results are ignored; only the contact picker request leads to a form
        // change.
        if(resultCode==RESULT_OK){
            switch(requestCode){
                case(0):
                case(4): //Webpage
                    if(intent!=null || requestCode==4){
                        Bundle extras=intent.getExtras();
                    }
                    break;
                // Valid as a case label because the field is a final int set from a constant,
                // which makes it a constant expression.
                case(ACTIVITY_PICK_CONTACT):
                    contactPicked(intent);
                    break;
            }

        }
    }

    /**
     * Request code passed to startActivityForResult by the contact button and matched in
     * onActivityResult.
     */
    private final int ACTIVITY_PICK_CONTACT=10;

    /**
     * Copies the form back into the fields, validates, and either shows an alert or finishes with
     * the result; it returns false in both cases.
     */
    public boolean saveData(){
        String message="Error Occurred. Please try again";
        name=((EditText) findViewById(R.id.name)).getText().toString();
        addressStr=((EditText) findViewById(R.id.address)).getText().toString();

        boolean isValid=true;
        // Send example: type "Email" with an empty field is valid; type "Other" with an empty
        // field fails with the generic message.
        if(remoteType.startsWith("send")) {
            accountName=((EditText) findViewById(R.id.othersendremoteid)).getText().toString();
            // The field is shown, and so needed, only for the "Other" ID type. Send types keep
            // the generic error message.
            isValid=!remoteIDType.equals("Other") || !accountName.equals("") ? true : false;
        }else{
            // Retrieve types need a non-empty account name; for PWGPSTracker it comes from the
            // account field and the display name from the retrieve field.
            if(serviceStr.equals("PWGPSTracker")){
                name=((EditText) findViewById(R.id.retrieveremoteid)).getText().toString();
                accountName=((EditText) findViewById(R.id.accountname)).getText().toString();   //need for PWGPSTracker account
                isValid=!accountName.equals("") ? true : false;
                message="Please enter a valid email address";
            }else{
                accountName=((EditText) findViewById(R.id.retrieveremoteid)).getText().toString();
                isValid=!accountName.equals("") ? true : false;
                message="Please enter a valid email account name";
            }
        }

        // Read for every type, even when the password field is hidden, so a hidden field returns
        // whatever text it held.
        accountPass=((EditText) findViewById(R.id.accountpass)).getText().toString();

        CheckBox shareLocationBox=(CheckBox) findViewById(R.id.sharelocation);
        // Non-share types keep the status that was passed in.
        if(remoteType.startsWith("share")) {
            if (shareLocationBox.isChecked()) {
                status=1;
            } else {
                status=0;
            }
        }

        boolean successfullySaved=false;
        // checkSettings runs only on valid input, so an invalid entry skips it and reaches the
        // alert.
        if(isValid) {
            successfullySaved=checkSettings();
        }


        if(!successfullySaved){
            // The dialog only informs; the activity stays open so the user can correct the entry.
            finalResult="invalidSettings";
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            // set title
            alertDialogBuilder.setTitle("Incomplete Entry");

            // set dialog message
            alertDialogBuilder
                    .setMessage(message)
                    .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                        }
                    });
            alertDialogBuilder.setCancelable(true);
            AlertDialog alertDialog=alertDialogBuilder.create();
            alertDialog.show();


        }else{
            // The result is built on a new thread, so saveData returns before setResult and finish
            // run.
            new Thread() {
                public void run() {
                    Bundle bundle=new Bundle();
                    // Keys match the extras read in onReady, so an entry can be passed back in for
                    // editing; "oldname" still holds the name it arrived with.
                    bundle.putString("returnStatus", isNew?"DB_ADDED":"DB_SAVED");
                    bundle.putInt("ID", returnID);
                    bundle.putString("oldname", originalName);
                    bundle.putString("name", name);
                    bundle.putString("notes", notes);
                    bundle.putString("iconStr", iconStr);
                    bundle.putString("service", serviceStr);
                    bundle.putString("address", addressStr);
                    bundle.putString("remoteIDType", remoteIDType);
                    bundle.putString("accountName", accountName);
                    bundle.putString("password", accountPass);
                    bundle.putInt("status", status);
                    bundle.putInt("color", color);
                    Intent mIntent=new Intent();
                    mIntent.putExtras(bundle);
                    setResult(RESULT_OK, mIntent);
                    EditRemoteInfo.this.finish();
                };
            }.start();
        }
        return(false);
    }

    /**
     * Back goes through cancelDialog, so it returns the same cancelled result as the cancel
     * button.
     */
    @Override
    public void onBackPressed(){
        cancelDialog();
    }

    /**
     * Always returns true, so only an empty field (isValid in saveData) refuses an entry.
     */
    public boolean checkSettings(){
        boolean successfullySaved=true;
        return(successfullySaved);
    }

}

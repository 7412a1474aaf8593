/*
 * Holds one shared REST client for the IData interface at the base URL plus "api/music/", along
 * with its settings object. The instance is built when the class first loads, so Helper's context
 * must be set before first use. Later calls configure those settings: initIDataHelper adds
 * constant parameters, and initiateProgressDialog attaches a progress dialog.
 */
package com.bratelor.anandaR.helper;

import android.app.ProgressDialog;

import com.bratelor.anandaR.R;
import com.bratelor.anandaR.models.IData;
import com.bratelor.anandaR.rest.RestClientSettings;
import com.bratelor.anandaR.rest.RestFactory;

public class IDataHelper {


    private static IDataHelper iDataHelper = new IDataHelper();

    private IData dataClient;
    private RestClientSettings<IData> dataClientSettings;

    public static IDataHelper getIDataHelper() {
        return iDataHelper;
    }

    public IDataHelper() {

        dataClient = RestFactory.buildClient(IData.class, Helper.getHelper().getBaseURL() + "api/music/" , Helper.getHelper().getContext());

        dataClientSettings = RestFactory.getClientSettings(dataClient);
    }

    public IData getDataClient() {
        return dataClient;
    }

    /**
     * Registers user, password and accountType with the client settings, with accountType as
     * decimal text, so 2 becomes "2".
     */
    public void initIDataHelper(String user, String password, final int accountType){

        dataClientSettings.addConstantParam("user",user);
        dataClientSettings.addConstantParam("password",password);
        dataClientSettings.addConstantParam("accountType", Integer.toString(accountType));

    }

    /**
     * The dialog cannot be dismissed by back or an outside tap, and it is built from Helper's
     * stored context.
     */
    public void initiateProgressDialog(){
        ProgressDialog progressDialog = new ProgressDialog(Helper.getHelper().getContext());
        progressDialog.setMessage(Helper.getHelper().getContext().getString(R.string.progressDialogTitle));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        dataClientSettings.indicateProgress(progressDialog);
    }
}

/*
 * Shows an error screen: the subject and message come from the SoftErrors object in the "DataObj"
 * extra, and the device MAC comes from GlobalClass.
 */
package tm.dynsite.iptv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import tm.dynsite.iptv.models.SoftErrors;

public class Unauthorized extends Activity {

    private TextView _messageBody,_deviceId,_subject;
    private Context _ctx;
    private GlobalClass globalVars;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unauthorized);

        Intent in = getIntent();
        _ctx = this;

        globalVars = (GlobalClass)getApplicationContext();
        // If the extra is missing, this is null, and the setText calls below throw.
        SoftErrors dataObj = (SoftErrors) in.getSerializableExtra("DataObj");

        _messageBody = findViewById(R.id.messageTxt);
        _deviceId = findViewById(R.id.macId);
        _subject = findViewById(R.id.headingTxt);

        _subject.setText(dataObj.getSubject());
        _messageBody.setText(dataObj.getMessage());
        _deviceId.setText("Your Mac ID: " + globalVars.getMacAddress());
    }
}

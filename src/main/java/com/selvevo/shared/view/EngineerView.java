/*
 * Dialog that lets a user pick a server and an account from fixed tables, opened by checkAndShow
 * when the given username and password match the stored engineering pair. SERVER_DATA and
 * ACCOUNTS_DATA are flat arrays of three-field records whose first field is a key; an account
 * belongs to the server with the same key. Picking a server fills the account list from the
 * matching records. Picking an account, or pressing Done, copies the choice into the public
 * server, username and password fields and dismisses. One shared instance is reused.
 */
package com.selvevo.shared.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.selvevo.shared.R;

public class EngineerView extends Dialog implements AdapterView.OnItemClickListener, View.OnClickListener
{
    static final String EK_1 = "*in1";
    static final String EK_2 = "*in2";
    static final String EK_3 = "*in3";
    static final String EK_4 = "*in4";
    static final String EK_5 = "*in5";
    static final String EK_6 = "*in6";
    static final String EK_7 = "*in7";
    static final String EK_8 = "*in8";
    static String ENG_USR_NAME;
    static String ENG_PWD;
    /**
     * Created once by show and reused. getInstance throws until then.
     */
    static EngineerView s_instance = null;
    static String[] SERVER_DATA;
    static String[] ACCOUNTS_DATA;
    /**
     * Each table entry is found at a record start plus one of these field numbers.
     */
    final int SERVER_ADDR_FIELD_COUNT = 3;
    final int SERVER_ADDR_KEY = 0;
    final int SERVER_LIST_NAME = 1;
    final int SERVER_ADDR_NAME = 2;
    final int ACCOUNT_FIELD_COUNT = 3;
    final int ACCOUNT_KEY = 0;
    final int ACCOUNT_NAME = 1;
    final int ACCOUNT_PWD = 2;
    ListView _serverList;
    ListView _accountsList;
    Button _doneBtn;
    int _currentServerIndex;
    /**
     * Array index of the chosen server's first account key. Every selection index is -1 until
     * chosen.
     */
    int _accountOffset;
    int _accountsCount;
    int _currentAccountIndex;

    // current selection:
    public String server;
    public String username;
    public String password;

    public EngineerView(Context context)
    {
        super(context);
        setContentView(R.layout.engineer_menu);
        setTitle("Engineering Menu");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        _serverList = findViewById(R.id.server_list);
        _accountsList = findViewById(R.id.login_list);
        _doneBtn = findViewById(R.id.engineer_menu_done);
        _doneBtn.setOnClickListener(this);

        final ArrayAdapter<String> servers = new ArrayAdapter<String> (getContext(), android.R.layout.simple_list_item_1);

        // Adds the second field of each record, so list position p matches record start p * 3.
        for (int n = 0; n < SERVER_DATA.length; n += SERVER_ADDR_FIELD_COUNT)
        {
            servers.add(SERVER_DATA[n + SERVER_LIST_NAME]);
        }

        _serverList.setAdapter(servers);

        _serverList.setOnItemClickListener(this);
        _accountsList.setOnItemClickListener(this);
    }

    static EngineerView getInstance() throws Exception {
        if (s_instance == null) {
            throw new Exception("EngineerView is not intialized. Call EngineerView.show() first");
        }

        return s_instance;
    }

    static void initServerData()
    {
        ENG_USR_NAME = "<ENG_USERNAME>";
        ENG_PWD = "<ENG_PASSWORD>";

        SERVER_DATA = new String[] {
                EK_1, "primary 2012", "https://primary.example/restapi2012",
                EK_2, "staging 2012", "http://staging.example/restapi2012",
                EK_4, "node.js book", "http://192.168.165.111:12000",
                EK_5, "win server", "http://192.168.165.164/AppNew/restapi2012",
                EK_6, "Sam", "http://192.168.161.45:55555/restapi",
                EK_7, "Lee localhost", "http://10.0.2.2:222/restapi2012",
                EK_8, "Lee 192.168.161.5:222", "http://192.168.161.5:222/restapi2012",
        };

        ACCOUNTS_DATA = new String[] {
                EK_1, "admin@mail.example", "<PASSWORD>",

                EK_1, "user1@mail.example", "<PASSWORD>",
                EK_1, "user2@mail.example", "<PASSWORD>",
                EK_1, "user3@mail.example", "<PASSWORD>",
                EK_1, "user4@mail.example", "<PASSWORD>",
                EK_1, "user5@mail.example", "<PASSWORD>",
                EK_1, "user6@mail.example", "<PASSWORD>",

                EK_2, "user7@mail.example", "<PASSWORD>",
                EK_2, "user8@mail.example", "<PASSWORD>",
                EK_2, "user9@mail.example", "<PASSWORD>",
                EK_2, "user10@mail.example", "<PASSWORD>",
                EK_4, "test@mail.example", "<PASSWORD>",

                EK_5, "user5@mail.example", "<PASSWORD>",
                EK_5, "user6@mail.example", "<PASSWORD>",

                EK_6, "test2@mail.example", "<PASSWORD>",
                EK_7, "test1@mail.example", "<PASSWORD>",
                EK_8, "test1@mail.example", "<PASSWORD>",
        };
    }

    /**
     * Rebuilds both tables on every call, then shows the dialog only if both strings match. A null
     * username fails equals and yields false.
     */
    static boolean checkAndShow(Context context, String username, String password)
    {
        boolean isShow = false;

        initServerData();

        if(ENG_USR_NAME.equals(username) && ENG_PWD.equals(password))
        {
            isShow = true;

            show (context);
        }

        return isShow;
    }

    static void show (Context context)
    {
        if (s_instance == null) {
            s_instance = new EngineerView (context);
            // The context must implement DialogInterface.OnDismissListener or this cast throws
            // ClassCastException. Later calls keep the first listener.
            s_instance.setOnDismissListener ((DialogInterface.OnDismissListener) context);
        }

        // Selection indexes reset on each show, so Done without picks yields a null server and
        // empty credentials.
        s_instance.initData();

        s_instance.show ();
    }

    @Override
    public void onClick(View v)
    {
        if (v == _doneBtn)
        {
            setupResultData ();

            dismiss();
        }
    }

    public void clickOk (View v)
    {
        setupResultData ();

        dismiss();
    }

    void initData() {
        _currentServerIndex = -1;
        _accountOffset = -1;
        _accountsCount = -1;
        _currentAccountIndex = -1;
    }

    void setupResultData ()
    {
        // Example: with offset 21 and list position 2, the username is at 21 + 1 + 2 * 3 = 28.
        server = _currentServerIndex == -1 ? null : SERVER_DATA[_currentServerIndex + SERVER_ADDR_NAME];
        if (_currentAccountIndex != -1) {
            username = ACCOUNTS_DATA[_accountOffset + ACCOUNT_NAME + _currentAccountIndex * ACCOUNT_FIELD_COUNT];
            password = ACCOUNTS_DATA[_accountOffset + ACCOUNT_PWD + _currentAccountIndex * ACCOUNT_FIELD_COUNT];
        } else {
            username = "";
            password = "";
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        if(parent == _serverList)
        {
            // Position p maps to record start p * 3, whose key selects the accounts.
            _currentServerIndex = position * SERVER_ADDR_FIELD_COUNT;

            String serverKey = SERVER_DATA[_currentServerIndex];
            final ArrayAdapter<String> accounts = new ArrayAdapter<String> (getContext(), android.R.layout.simple_list_item_1);

            _accountOffset = -1;
            _accountsCount = 0;

            // The offset grows once per scanned entry until the first match, leaving it at that
            // record's key. Each later match adds the next consecutive record's name, so a
            // server's accounts must be stored together. Example: the second server's key first
            // appears at index 21, after seven records, so names come from 22, 25, 28 and 31.
            boolean isSearchOffset = true;
            for (String entry: ACCOUNTS_DATA)
            {
                if (isSearchOffset) {
                    _accountOffset ++;
                }

                if(serverKey.equalsIgnoreCase(entry))
                {
                    if (isSearchOffset) {
                        isSearchOffset = false;
                    }

                    accounts.add(ACCOUNTS_DATA[_accountOffset + ACCOUNT_NAME + _accountsCount * ACCOUNT_FIELD_COUNT]);
                    _accountsCount++;
                }
            }

            _accountsList.setAdapter(accounts);
        }
        else if (parent == _accountsList) {
            // Choosing an account closes the dialog at once with the result filled in.
            _currentAccountIndex = position;

            setupResultData ();

            dismiss();
        }
    }
}

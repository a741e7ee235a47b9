/*
 * Shows the access points returned by the AP client as tappable rows and builds the XML network
 * config that is posted back through that client. Background work runs through doTask, keyed by an
 * ApTask in the first parameter. onTaskPostExecute turns a fetched AP list into filtered, sorted
 * rows with a manual-entry row at the end. Tapping a row stores it as the selected item and opens
 * the password screen with this adapter. The setters and getApPostBodyString then read and change
 * that same selected item, and the MAC read by GET_MAC is kept in a field for later reads.
 */
package com.selvevo.shared.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.selvevo.shared.R;
import com.selvevo.shared.communication.ModletApClient;
import com.selvevo.shared.model.Comparators.ApListItemRssiComparator;
import com.selvevo.shared.model.CustomTextView;
import com.selvevo.shared.model.ModletApXml.ModletApListItem;
import com.selvevo.shared.view.Commissioning.ReadyToSetUpActivity;
import com.selvevo.shared.view.Dashboard.activity.DashboardActivity;
import com.selvevo.shared.view.WifiModletAp.ApPasswordActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ApListAdapter extends SelveVoDataListAdapter
{
    /**
     * Public WEP labels; none of them is read inside this class itself.
     */
    public final static String WEP_OPEN   = "open";
    public final static String WEP_SHARED = "shared";
    public final static String WEP_SECURITY = "wep";

    /**
     * Exclusive upper bounds on rssi for choosing the signal icon; a smaller rssi is drawn as a
     * stronger signal, see getCorrectWirelessIndicator.
     */
    private static final int WIFI_EXCELLENT_UPPER_THRESHOLD = 50;
    private static final int WIFI_GOOD_UPPER_THRESHOLD = 70;
    private static final int WIFI_FAIR_UPPER_THRESHOLD = 80;
    /**
     * Compared, ignoring case, with an item's security value to decide whether the lock icon is
     * hidden.
     */
    private static final String NO_SECURITY = "No Security";

    /**
     * Backing list for getItem; onTaskPostExecute replaces it with the fetched list, so positions
     * match the order in which rows were added.
     */
    private List<ModletApListItem> apList = new ArrayList<ModletApListItem>();
    private Activity base;

    private ModletApClient apClient = new ModletApClient();

    /**
     * Stays empty until a GET_MAC task completes in doTask.
     */
    private String wifiModletMacAddress = "";

    public String getWifiModletMacAddress()
    {
        return wifiModletMacAddress;
    }

    // AP list web config post elements.
    private final String NETWORK = "network";
    private final String CLIENT = "client";
    private final String WIRELESS = "wireless";
    private final String SSID = "ssid";
    private final String PASSWORD = "password";
    private final String CHANNEL = "channel";
    private final String SECURITY = "security";
    private final String WEPAUTH = "wepauth";
    private final String IP = "ip";
    private final String IP_TYPE = "ip_type";
    /**
     * Written as the text of the ip_type element, not used as a tag name.
     */
    private final String DHCP = "dhcp";

    private final String START_TAG = "<";
    private final String START_OF_END_TAG = "</";
    private final String END_TAG = ">";

    /**
     * Reference to this adapter, set in the constructor and handed to the password screen by the
     * row click listener.
     */
    private ApListAdapter apListAdapter;

    /**
     * Selection shared by the click listener, the setters below and getApPostBodyString; after a
     * tap it is the very object held in apList, so the setters change that list entry in place.
     */
    private ModletApListItem _selectedApListItem = new ModletApListItem();
    /**
     * Becomes the wepauth element text; while it is empty, the post carries <wepauth></wepauth>.
     */
    private String _selectedWepAuth = "";

    public ApListAdapter( Activity activity )
    {
        super( activity );
        base = activity;
        apListAdapter = this;
    }

    public ModletApListItem getSelectedApListItem()
    {
        return _selectedApListItem;
    }

    public void setSelectedApListItemSsid( String nwk_name )
    {
        _selectedApListItem.ssid = nwk_name;
    }

    public void setSelectedApListItemChannel( String chan )
    {
        _selectedApListItem.channel = chan;
    }

    public void setSelectedApListItemWepAuth( String auth )
    {
        _selectedWepAuth = auth;
    }

    @Override
    public int getItemViewLayoutId()
    {
        return R.layout.wifi_modlet_ap_list_layout;
    }

    @Override
    public ModletApListItem getItem( int pos )
    {
        return apList.get( pos );
    }

    /**
     * Only builds and appends a row view to the inherited views; apList is not touched, so callers
     * must keep the two in step.
     */
    public void addApListItem( ModletApListItem item )
    {
        views.add( createApListView( item ) );
    }

    private View createApListView( final ModletApListItem item )
    {
        View view = LayoutInflater.from( context ).inflate( R.layout.modlet_ap_list_item, null );

        CustomTextView networkName = view.findViewById( R.id.ap_list_item_name );
        networkName.setText( item.ssid );
        ImageView lockImage = view.findViewById( R.id.lock_symbol );

        ImageView wirelessImage = view.findViewById( R.id.wireless_symbol );
        // The icon is chosen from the item's rssi by the static helper below.
        wirelessImage.setBackgroundResource( getCorrectWirelessIndicator( item ) );

        setLockVisibility( lockImage, item );

        if( item.security.equalsIgnoreCase( NO_SECURITY ) )
        {
            lockImage.setVisibility( View.INVISIBLE );
        }
        else
        {
            lockImage.setVisibility( View.VISIBLE );
        }

        // Open the AP password screen when the user taps an item.
        view.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {

                // Stores the tapped item before opening the password screen, so later setter calls
                // and getApPostBodyString act on it.
                _selectedApListItem = item;
                // True only for the manual-entry row added by onTaskPostExecute, whose ssid is the
                // other_nwk string.
                boolean isManualSetup = item.ssid.equals(context.getResources().getString(R.string.other_nwk));

                if( null == ApListAdapter.this.apListAdapter )
                {
                    showErrorDialog();
                }
                else
                {
                    ApPasswordActivity.startApPasswordActivity( base, apListAdapter, isManualSetup );
                }
            }
        } );

        return view;
    }

    /**
     * A null item hides the lock as if the network were open; any security value other than No
     * Security, in any letter case, shows it.
     */
    public static void setLockVisibility( View lockImage, ModletApListItem item )
    {
        if( item == null )
        {
            lockImage.setVisibility( View.INVISIBLE );
        }
        else if( item.security.equalsIgnoreCase( NO_SECURITY ) )
        {
            lockImage.setVisibility( View.INVISIBLE );
        }
        else
        {
            lockImage.setVisibility( View.VISIBLE );
        }
    }

    public static int getCorrectWirelessIndicator( ModletApListItem item )
    {
        // Lower rssi means more bars, for example rssi 40 gives wifi3, 65 gives wifi2, 75 gives
        // wifi1 and 85 gives wifi0, while a null item gets wifi3.
        return ( item == null ) ? R.drawable.wifi3 : ( item.rssi < WIFI_EXCELLENT_UPPER_THRESHOLD ? R.drawable.wifi3 : ( item.rssi < WIFI_GOOD_UPPER_THRESHOLD ? R.drawable.wifi2 : ( item.rssi < WIFI_FAIR_UPPER_THRESHOLD ? R.drawable.wifi1 : R.drawable.wifi0 ) ) );
    }

    /**
     * Modal prompt where yes opens the ready-to-set-up screen and no opens the dashboard;
     * setCancelable(false) stops the back key from closing it without a choice.
     */
    private void showErrorDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder( base );

        String page_title = base.getResources().getString( R.string.error_message_title );
        builder.setMessage( base.getResources().getString( R.string.error_message ) ).setTitle( page_title ).setIcon( ResourcesCompat.getDrawable( base.getResources(), R.drawable.icon_err, null ) ).setCancelable( false ).setPositiveButton( base.getResources().getString( R.string.yes ).toUpperCase(), new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialog, int id )
            {
                dialog.dismiss();
                ReadyToSetUpActivity.startReadyToSetUpActivity( base );
            }
        } ).setNegativeButton( base.getResources().getString( R.string.no ).toUpperCase(), new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialog, int id )
            {
                dialog.dismiss();
                DashboardActivity.startDashboardActivity( base );
            }
        } );

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds the XML body for the network config post.
     * Only DHCP is used, so netmask/gateway/dns1/dns2 are never sent.
     */
    public String getApPostBodyString( String password )
    {
        // For ssid Home, password a&b, channel 6, security wpa-personal and empty wepauth, this
        // yields
        // <network><client><wireless><ssid>Home</ssid><password>a&amp;b</password><channel>6</channel><security>wpa-personal</security><wepauth></wepauth></wireless><ip><ip_type>dhcp</ip_type></ip></client></network>.
        String ret = "";

        ret += createTag( NETWORK, true );

        ret += createTag( CLIENT, true );
        ret += createTag( WIRELESS, true );

        ret += buildXmlSingleMember( SSID, _selectedApListItem.ssid );
        ret += buildXmlSingleMember( PASSWORD, password );
        ret += buildXmlSingleMember( CHANNEL, _selectedApListItem.channel );
        ret += buildXmlSingleMember( SECURITY, _selectedApListItem.security );
        ret += buildXmlSingleMember( WEPAUTH, _selectedWepAuth );

        ret += createTag( WIRELESS, false );

        ret += createTag( IP, true );
        ret += buildXmlSingleMember( IP_TYPE, DHCP );
        ret += createTag( IP, false );

        ret += createTag( CLIENT, false );

        ret += createTag( NETWORK, false );

        return ret;
    }

    private String buildXmlSingleMember( String tagTitle, String content )
    {
        // Null content is turned into the text null by string concatenation, giving for example
        // <ssid>null</ssid>.
        return createTag( tagTitle, true ) + escapeXmlText( content ) + createTag( tagTitle, false );
    }

    /**
     * Only &, < and > are escaped, which is enough for element text but not for attribute values.
     * Each character is handled once, so an existing "&amp;" becomes "&amp;amp;" rather than being
     * left alone. Null is returned unchanged.
     */
    private static String escapeXmlText( String content )
    {
        if( content == null )
        {
            return null;
        }
        StringBuilder sb = new StringBuilder( content.length() );
        for( int i = 0; i < content.length(); i++ )
        {
            char c = content.charAt( i );
            switch( c )
            {
                case '&':
                    sb.append( "&amp;" );
                    break;
                case '<':
                    sb.append( "&lt;" );
                    break;
                case '>':
                    sb.append( "&gt;" );
                    break;
                default:
                    sb.append( c );
                    break;
            }
        }
        return sb.toString();
    }

    private String createTag( String tagTitle, boolean startTag )
    {
        // True gives <name> and false gives </name>; no attributes or self-closing form are
        // produced.
        return ( startTag ) ? START_TAG + tagTitle + END_TAG : START_OF_END_TAG + tagTitle + END_TAG;
    }

    @Override
    public Object doTask( Object... params ) throws Exception
    {
        Object retObj = null;

        try
        {
            // params[0] must be an ApTask; any other type throws a ClassCastException, which the
            // catch below rewraps.
            ApTask task = (ApTask) params[ 0 ];

            switch( task )
            {
                case GET_MAC:
                    wifiModletMacAddress = apClient.getModletApMacAddress();
                    retObj = wifiModletMacAddress;
                    break;
                case GET_AP_LIST:
                    retObj = apClient.getApList();
                    break;
                case POST_NETWORK_CONFIG:
                    // POST_NETWORK_CONFIG also needs the body string in params[1].
                    String postData = (String) params[ 1 ];
                    retObj = apClient.postConfigNetwork( postData );
                    break;
                case POST_CHANGE_MODE:
                    retObj = apClient.postSwitchMode();
                    break;
                default:
                    break;
            }
        }
        catch( Throwable thr )
        {
            // Any Throwable, errors included, is rethrown as a plain Exception carrying only the
            // message, so the original type and stack trace are lost.
            throw new Exception( thr.getMessage() );
        }

        return retObj;
    }

    @Override
    public void onTaskPostExecute( Object result, Object... params )
    {
        // Only a GET_AP_LIST result changes the adapter; results of the other tasks are ignored
        // here.
        ApTask task = (ApTask) params[ 0 ];

        switch( task )
        {
            case GET_AP_LIST:
                // Existing rows are cleared before the new ones are built.
                clear();

                // Drop APs with blank SSIDs.
                apList = (List<ModletApListItem>) result;
                Iterator<ModletApListItem> it = apList.iterator();
                for( ; it.hasNext() ; )
                {
                    if( "".equals( it.next().ssid ) )
                    {
                        it.remove();
                    }
                }

                // Sorting happens before the manual-entry row is added, so that row stays last
                // whatever its rssi.
                Collections.sort( apList, new ApListItemRssiComparator() );

                // Manual-entry row with rssi 0, which the indicator helper shows as wifi3, and
                // wpa-personal security, so its lock is visible.
                ModletApListItem otherNwk                         = new ModletApListItem( context.getResources().getString( R.string.other_nwk ), 0, "infra", "wpa-personal", "1" );
                apList.add( otherNwk );

                for( ModletApListItem item : apList )
                    addApListItem( item );

                break;
            default:
                break;
        }
    }

    /**
     * Fills in four fixed sample networks without any fetch, selects position 1, which is Network
     * A when apList started empty, and builds a row for each entry.
     */
    public void fillDefaults()
    {
        Collections.sort( apList, new ApListItemRssiComparator() );
        apList.add( new ModletApListItem( "My network", 89, "infra", "No Security", "1" ) );
        apList.add( new ModletApListItem( "Network A", 69, "infra", "wpa-personal", "2" ) );
        apList.add( new ModletApListItem( "Yet another Net", 79, "infra", "wpa-personal", "3" ) );
        apList.add( new ModletApListItem( "Unsecure network", 90, "infra", "No Security", "4" ) );
        _selectedApListItem = getItem( 1 );
        for( ModletApListItem item : apList )
            addApListItem( item );
    }

    /**
     * Task keys passed as the first parameter to doTask and onTaskPostExecute.
     */
    public enum ApTask implements SelveVoTaskType
    {
        GET_MAC,
        GET_AP_LIST,
        POST_NETWORK_CONFIG,
        POST_CHANGE_MODE
    }
}

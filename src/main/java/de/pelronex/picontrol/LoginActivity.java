package de.pelronex.picontrol;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.pelronex.picontrol.Classes.CallbackListener;
import de.pelronex.picontrol.Classes.Config.ConfigManager;
import de.pelronex.picontrol.Classes.Database.Address;
import de.pelronex.picontrol.Classes.Database.AddressDataSource;
import de.pelronex.picontrol.Classes.LoginActivityConnectToPiControl;
import de.pelronex.picontrol.Classes.LoginActivityPiControlSearch;
import de.pelronex.picontrol.Classes.Session.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/*
    LoginActivity
        The main activity to start the app.
        All required elements and methods are called out of here.
        With the search method it is possible to scan the network for Pi Controls on it.
        If the user enters an empty addres there is showed a hint.
 */

// public class for the main activity
public class LoginActivity extends ActionBarActivity {

    // Instanz die auf die Objekte verweist
    private static LoginActivity instance = null;

    // Lade den speziellen ConfigManager fuer die Config der App
    private ConfigManager cm;

    // Objekte der UI
    FloatingActionButton floatingActionButton;
    ImageView imageView;
    /**
     * This holds the address to connect to. The button, list clicks and the search callback write
     * it, and showProgressDialog reads it from here.
     */
    private EditText editText;
    private ListView listView;

    // Objekte fuer die Database
    private AddressDataSource addressDataSource = null;

    // Objekte fuer SimpleAdapter
    private List<Map<String, Object>> data = null;
    /**
     * The adapter is backed directly by data. Every change to data needs notifyDataSetChanged on
     * this adapter, or the ListView shows stale rows.
     */
    private SimpleAdapter adapter = null;


    /* --------------------------------------------------------------------------------------------
     * Instanz der Klasse erzeugen, falls diese noch nicht existiert
     * --------------------------------------------------------------------------------------------
     */
    public static synchronized LoginActivity getInstance() {
        // onCreate stores the running activity in instance before onStart or any click handler
        // calls this, so within this activity's callbacks it returns that activity. A new object
        // is built only while nothing has been stored yet.
        if(instance == null) {
            instance = new LoginActivity();
        }
        return instance;
    }


    /* --------------------------------------------------------------------------------------------
     * onStart
     * --------------------------------------------------------------------------------------------
     */
    @Override
    protected void onStart() {

        // Klasse SuperCalled
        super.onStart();

        // Lade den SessionManager
        SessionManager session = new SessionManager(instance);

        // Wenn der User in einer Session ist, dann weiterleiten
        if (session.isLoggedIn()) {

            // Weiterleitung in die Main Activity
            Intent refresh = new Intent(LoginActivity.getInstance(), MainActivity.class);
            // CLEAR_TOP removes any activities above an existing MainActivity in the task. With
            // finish() below, Back from MainActivity does not lead back to this login screen while
            // a session exists.
            refresh.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            LoginActivity.getInstance().startActivity(refresh);
            // This ends the login screen only when the session check passed. Otherwise it stays
            // and shows the saved addresses.
            finish();
        }
    }


    /* --------------------------------------------------------------------------------------------
     * onDestroy
     * --------------------------------------------------------------------------------------------
     */
    @Override
    protected void onDestroy() {

        // Closes the database that onCreate opened
        addressDataSource.close();

        super.onDestroy();
    }


    /* --------------------------------------------------------------------------------------------
     * onCreate
     * --------------------------------------------------------------------------------------------
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Übergeordnetes onCreate
        super.onCreate(savedInstanceState);

        // LoginActivitu Instanz laden
        instance = this;

        // Setze das standard Design
        setTheme(R.style.AppThemeLogin);

        // Lade das erste Frontend
        setContentView(R.layout.activity_login);

        // Lade den speziellen ConfigManager fuer die Config der App
        cm = new ConfigManager(LoginActivity.getInstance());

        // Wenn die App das erste mal startet wird die Intro angezeigt
        if(!cm.getFirstAppStartIntro()) {

            // Intent Refresh
            Intent refresh = new Intent(LoginActivity.getInstance(), AppIntroActivity.class);
            // The intro is started on top of this activity, and onCreate goes on building the
            // login UI underneath. Leaving the intro shows the address list.
            LoginActivity.getInstance().startActivity(refresh);

            // Setze den FirstAppStart auf abgearbeitet
            cm.setFirstAppStartIntro(true);
        }

        // Fragmente mit den UI-Objekten verbinden
        listView = (ListView) findViewById(R.id.listView);
        // These lookups depend on setContentView above; before it, findViewById finds none of
        // these views.
        floatingActionButton = (FloatingActionButton) findViewById(R.id.floatingActionButton);
        editText = (EditText) findViewById(R.id.editText);
        imageView = (ImageView) findViewById(R.id.imageView);

        // Erzeuge ein neues addressDataSource
        addressDataSource = new AddressDataSource(this.getApplicationContext());

        // Ladet die addressDataSource
        addressDataSource.open();

        // Lade eine List mit allen gespeicherten Addressen des Users
        List<Address> addresses = addressDataSource.getAllAddresses();

        // Erzeuge ein neues data Objekt das als List ausgeführt wurde
        data =  new ArrayList<Map<String, Object>>();

        // Übergebe von addressDataSource alle Addressen zum darstellen
        if(addresses != null) {
            // getAllAddresses may return null, which is treated like an empty list. Entries are
            // appended in the order returned, so an index into data is also the ListView position
            // the click handlers receive.
            for (Address address : addresses) {
                addAddressToDataList(address);
            }
        }

        // Lege einen neuen SimpleAdapter an mit den gespeicherten daten von data
        adapter = new SimpleAdapter(getApplicationContext(), data, R.layout.listview_item_login, new String[] { "address" }, new int[] { R.id.textView });

        // Übergebe die Adapter Werte von Adapter zum UI Objekt listView
        listView.setAdapter(adapter);

        // Wenn List empty ist zeige das Empty Image View an und verbirg das ListView
        if(data.isEmpty()) {
            // This is evaluated only once, while the activity is created. Later additions and
            // deletions through the adapter leave these two visibilities unchanged.
            listView.setVisibility(View.GONE);
            ImageView imageViewEmptyList = (ImageView) findViewById(R.id.imageViewEmptyList);
            imageViewEmptyList.setVisibility(View.VISIBLE);
        }

        // Button verbinden mit dem onClick Listener
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hole das Web-Objekt von der GUI (EditText)
                String editTextUrl = editText.getText().toString();

                // Wenn der String Leer ist zeige Fehlermeldungen
                if(editTextUrl.isEmpty()) {
                    // Only a zero-length string counts as empty. Input made only of spaces passes
                    // on to the checks and the connect step.
                    editText.setError(getResources().getString(R.string.please_enter_address_or_ip));
                }
                
                // Wenn der String nicht leer ist mach weiter
                else {

                    // Pruefe ob die Adresse ein http:// enthaelt mit RegEx
                    boolean patternHttp = Pattern.matches("^http[s]?://.*", editText.getText());

                    // Pruefe ob die Adresse einen Port enthaelt mit RegEx
                    boolean patternPort = Pattern.matches(".*:[0-9]{1,5}.*", editText.getText());

                    // Pruefe ob die Adresse einen Slash enthaelt mit RegEx
                    boolean patternSlash = Pattern.matches(".*/", editText.getText());

                    // Wenn kein http vorhanden ist dann fuege es hinzu, falls Port nicht vorhanden ist
                    if(!patternHttp && !patternPort) {

                        // String zwischenlagern und http:// voranstellen
                        String editTextString = editText.getText().toString();

                        // String entgueltig ans EditText uebergeben
                        editText.setText("http://" + editTextString);


                    }

                    // Wenn kein Slash vorhanden ist dann fuege ihn hinzu
                    if(!patternSlash) {

                        // String zwischenlagern und / anhaengen
                        String editTextString = editText.getText().toString();

                        // String entgueltig ans EditText uebergeben
                        editText.setText(editTextString + "/");
                    }

                    // OnClickToConnect
                    onClickToConnect(v, listView, imageView, editText, true);
                }
            }
        });

        // Click Action bei den Items der ListView
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // override onItemClick
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Setze Text direkt auf die Adresse innerhalb der HashMap
                editText.setText((String) data.get(position).get("address"));

                // Buton auf click stellen
                onClickToConnect(floatingActionButton, listView, imageView, editText, false);

            }
        });

        // Long Click Action bei den Items der ListView
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            // OnItemLongClick
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                // Erzeuge ein neuen Dialog
                AlertDialog.Builder dialog = new AlertDialog.Builder(LoginActivity.this);

                // Setze Titel
                dialog.setTitle(getResources().getString(R.string.delete));

                // Setze Nachricht
                dialog.setMessage(Html.fromHtml("<b>" + data.get(position).get("address") + "</b><br /><br />" + getResources().getString(R.string.do_you_really_want_to_delete_the_entry)));

                // Button Loeschen
                dialog.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
                    // The id has to be read from data before the entry is removed at the same
                    // position. Removing first would shift the list and delete the neighbour's
                    // database row. The Long cast matches the boxed id that addAddressToDataList
                    // stored.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Adresse loeschen aus der Datenbank
                        addressDataSource.deleteAddress((Long) data.get(position).get("id"));

                        // Adresse loeschen aus der List
                        data.remove(position);

                        // Adapter refresh
                        adapter.notifyDataSetChanged();
                    }
                });

                // Button Abbrechen
                dialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    // Cancel leaves both the database and the list untouched.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Schliest den Dialog manuell
                        dialog.dismiss();
                    }
                });

                // Zeige den Dialog auf dem Bildschirm
                dialog.show();

                // Long Click wurde verarbeitet
                return true;
            }
        });
    }


    /* --------------------------------------------------------------------------------------------
     * onResume
     * --------------------------------------------------------------------------------------------
     */
    @Override
    protected void onResume() {

        // Überschreibe onResume mit super
        super.onResume();

        // Fragment ListView
        ListView listView = (ListView) findViewById(R.id.listView);

        // Fragment floatingActionButton
        FloatingActionButton floatingActionButton = (FloatingActionButton) findViewById(R.id.floatingActionButton);

        // Fragment EditText
        EditText editText = (EditText) findViewById(R.id.editText);

        // Fragment ImageView
        ImageView imageView = (ImageView) findViewById(R.id.imageView);

        // Lade die View Elements
        showViewElements(floatingActionButton, listView, imageView, editText);
    }


    /* --------------------------------------------------------------------------------------------
     * onCreateOptionsMenu
     * --------------------------------------------------------------------------------------------
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Verbinde die MenuXML mit dem Objekt
        getMenuInflater().inflate(R.menu.login, menu);

        // Override mit super
        return super.onCreateOptionsMenu(menu);
    }


    /* --------------------------------------------------------------------------------------------
     * onPreparedOptionsMenu
     * --------------------------------------------------------------------------------------------
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Diese Methode wird aufgerufen, wenn das Menue angezeigt wird.

        // Super ausführen
        return super.onPrepareOptionsMenu(menu);
    }


    /* --------------------------------------------------------------------------------------------
     * onOptionsItemSelected
     * --------------------------------------------------------------------------------------------
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Auswahl ermoeglichen fuer die Item eines User Menüs
        switch (item.getItemId()) {

            // Suche
            case R.id.menu_search:

                // Diese Aktion bitte beim erstmaligen Anmelden am System ausführen
                if(!cm.getFirstAppStartHttps()) {

                    // Erzeuge ein neuen Dialog
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);

                    // Setze Titel
                    dialog.setTitle(getResources().getString(R.string.hint));

                    // Setze Nachricht
                    dialog.setMessage(getResources().getString(R.string.hint_text));

                    // Button OK
                    dialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        // On the first tap of the search item, only this hint is shown and no
                        // search runs. The flag set below makes the next tap start the search.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Cancel
                            dialog.cancel();
                        }
                    });

                    // Zeige den Dialog auf dem Bildschirm
                    dialog.show();

                    // In Config abspeichern das der erst Start erfolgt ist
                    cm.setFirstAppStartHttps(true);
                }

                // Standard Aktion
                else {

                    // Entferne den Hintergrund
                    editText.setBackgroundDrawable(null);

                    // EditText deaktivieren
                    editText.setEnabled(false);

                    // Entfernen von dem Focus
                    editText.setError(null);

                    // Lade neue Instance
                    LoginActivityPiControlSearch pi_control_search = new LoginActivityPiControlSearch();

                    // Display
                    pi_control_search.display(new CallbackListener() {

                        // onEvent
                        @Override
                        public void onEvent(String string) {

                            // Uebergabe der gefundenen Adresse
                            editText.setText(string);

                            // OnClickToConnect
                            onClickToConnect(floatingActionButton, listView, imageView, editText, true);
                        }

                        // onEvent
                        @Override
                        public void onEvent() {

                            // Wenn er wieder fertig ist, mach das Feld wieder editierbar
                            editText.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_login_stats));
                            // The no-argument callback undoes the disabling done before display().
                            // The background must be the same drawable that showViewElements
                            // restores, or the field looks different after a search.
                            editText.setEnabled(true);

                        }
                    });
                }

                // Break;
                break;

            // Settings Menu
            case R.id.menu_settings:

                // Erzeuge Intent
                Intent intent = new Intent(this, LoginSettingsActivity.class);

                // Gehe in die Activity
                startActivity(intent);

                // Break;
                break;

            // Info Menu
            case R.id.menu_info:

                // Erzeuge ein neuen Dialog
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);

                // Setze Titel
                dialog.setTitle(getResources().getString(R.string.info));

                // Setze Nachricht
                dialog.setMessage(getResources().getString(R.string.menu_info_text));

                // Button Bewerten
                dialog.setNegativeButton(getResources().getString(R.string.rate), new DialogInterface.OnClickListener() {
                    // ACTION_VIEW needs an installed app that handles this URI scheme. Without
                    // one, startActivity throws ActivityNotFoundException.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Builde intent um den Store zu öffnen und eine Seite anzuzeigen
                        Uri uri = Uri.parse("market://details?id=com.example.picontrol");

                        // Erzeuge einen neuen Intent mit dem richtigen Bezug"
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);

                        // Intent laden
                        startActivity(browserIntent);
                    }
                });

                // Button Blog
                dialog.setNeutralButton(getResources().getString(R.string.blog), new DialogInterface.OnClickListener() {
                    // This opens the page in whatever app handles http links.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Builde intent um den Browser zu öffnen und eine Seite anzuzeigen
                        Uri uri = Uri.parse("http://blog.example/raspberry-pi-control-center/");

                        // Erzeuge einen neuen Intent mit dem richtigen Bezug"
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);

                        // Intent laden
                        startActivity(browserIntent);
                    }
                });

                // Button Schliessen
                dialog.setPositiveButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Do nothing, close the dialog
                        dialog.cancel();
                    }
                });

                // Zeige den Dialog auf dem Bildschirm
                dialog.show();

                // Break;
                break;

            // Impressum
            case R.id.menu_imprint:

                // Erzeuge ein neuen Dialog
                AlertDialog.Builder dialogImprint = new AlertDialog.Builder(this);

                // Setze Titel
                dialogImprint.setTitle(getResources().getString(R.string.imprint));

                // Setze Nachricht
                dialogImprint.setMessage(getResources().getString(R.string.imprint_total));

                // Button Schliessen
                dialogImprint.setPositiveButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Do nothing, close the dialog
                        dialog.cancel();
                    }
                });

                // Zeige den Dialog auf dem Bildschirm
                dialogImprint.show();

                // Break
                break;
        }

        // Eigene Override Funktion
        return super.onOptionsItemSelected(item);
    }


    /* --------------------------------------------------------------------------------------------
     * onClickToConnect
     * --------------------------------------------------------------------------------------------
     */
    private void onClickToConnect(View v, ListView listView, ImageView imageView, EditText editText, boolean showDialogToSaveAddressInDatabase) {

        // Blende die ViewElemente aus
        hideViewElements(v, listView, imageView, editText);

        // Sobald ein Klick auf Los passiert wird ein Dialog gecalled
        if(showDialogToSaveAddressInDatabase) {

            // Dialog to save the Address in the Database
            dialogToSaveAddressInDatabase(v, listView, imageView, editText);
        }

        // Anderenfalls wird nur ein Progress Dialog geöffnet
        else {

            // ProgressDialog anzeigen
            showProgressDialog(v, listView, imageView, editText);
        }
    }


    /* --------------------------------------------------------------------------------------------
     * showProgressDialog
     * --------------------------------------------------------------------------------------------
     */
    private void showProgressDialog(final View v, final ListView listView, final ImageView imageView, final EditText editText) {

        // Lade ProgressDisalog
        ProgressDialog progressDialog = new ProgressDialog(this);

        // Setze Nachricht
        progressDialog.setMessage(getResources().getString(R.string.connecting));

        // Sobald der User aufhoert verbinden zu wollen wird abgebrochen
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            // Only a cancel, by Back or a touch outside, runs this listener. A plain dismiss()
            // from the connect step does not, so the inputs stay hidden then until onResume shows
            // them again.
            @Override
            public void onCancel(DialogInterface dialog) {

                // Blende die ViewElemente wieder ein
                showViewElements(v, listView, imageView, editText);
            }
        });

        // Zeige den ProgressDialog mit der Nachricht an
        progressDialog.show();

        // Lade Connect class
        LoginActivityConnectToPiControl connect = new LoginActivityConnectToPiControl();

        // Führe den eigentlichen Verbindung mit dem Webserver aus
        connect.connect(progressDialog, editText.getText().toString());
    }


    /* --------------------------------------------------------------------------------------------
     * dialogToSaveAddressInDatabase
     * --------------------------------------------------------------------------------------------
     */
    private void dialogToSaveAddressInDatabase(final View v, final ListView listView, final ImageView imageView, final EditText editText) {

        // Ermittel ob der momentane String schon in der List enthalten ist
        String address = ((EditText) findViewById(R.id.editText)).getText().toString();

        // Durchsucht die Hashmap nach bereits vorhandenem String
        boolean found = false;

        // Durchsuche die Adressen nach bereits vorhandenen
        for (Map<String, Object> map : data) {

            // Suche in der Hashmap auf das vorhandensein des Strings
            if (map.containsValue(address)) {

                // Found ist true wenn schon belegt
                found = true;
            }
        }

        // Wenn die IP/Adresse schon vorhanden war dann direkt los verbinden
        if(found) {

            // ProgressDialog anzeigen
            showProgressDialog(v, listView, imageView, editText);
        }

        // Wenn die IP/Adresse neu war dann dialog anzeigen
        else {

            // Erzeuge ein neuen Dialog
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);

            // Setze Titel
            dialog.setTitle(getResources().getString(R.string.save_question));

            // Setze Nachricht
            dialog.setMessage(getResources().getString(R.string.do_you_want_to_save_the_entry_for_later));

            // Button "Speichern"
            dialog.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Falls das addressDatabase nicht Leer (null) ist...
                    if (addressDataSource != null) {

                        // Erzeuge neue Instance von Address
                        Address address_tmp = addressDataSource.createAddress(address, 80, false, false, "", "", 0,
                                0, false);

                        // Fuege die Adresse in den DataList
                        addAddressToDataList(address_tmp);

                        // useAdapterNotifier
                        adapter.notifyDataSetChanged();
                    }

                    // Dismiss geoeffnetes Fenster
                    dialog.dismiss();

                    // ProgressDialog anzeigen
                    showProgressDialog(v, listView, imageView, editText);
                }
            });

            // Button "Verwerfen"
            dialog.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                // The address is not stored, so connecting to it again later asks the same
                // question.
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Dismiss geoeffnetes Fenster
                    dialog.dismiss();

                    // ProgressDialog anzeigen
                    showProgressDialog(v, listView, imageView, editText);
                }
            });

            // Zeige den Dialog auf dem Bildschirm
            dialog.show();
        }
    }


    /* --------------------------------------------------------------------------------------------
     * addAddressToDataList
     * --------------------------------------------------------------------------------------------
     */
    private void addAddressToDataList(Address address) {

        // Erzeuge eine neue HashMap
        HashMap<String, Object> hashMap = new HashMap<String, Object>();

        // Fuege die Adresse in die List
        hashMap.put("address", address.getAddress());

        // Lade die Id der Adresse in der List
        hashMap.put("id", address.getId());

        // Fuege hashMap dem SimpleAdapter hinzu
        data.add(hashMap);
    }


    /* --------------------------------------------------------------------------------------------
     * hideViewElements
     * --------------------------------------------------------------------------------------------
     */
    private void hideViewElements(View v, ListView listView, ImageView imageView, EditText editText) {

        // Animiere den Button
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(v,
                PropertyValuesHolder.ofFloat("scaleX", 0),
                PropertyValuesHolder.ofFloat("scaleY", 0));

        // Lade 300ms um den Button anzufassen
        objectAnimator.setDuration(300);
        // The button shrinks to scale 0 while the list slides 100 pixels down and fades to alpha
        // 0. Both 300 ms animations start together and do not wait for each other.
        // showViewElements reverses exactly these values, so changes here must be mirrored there.
        objectAnimator.start();

        // Animiere die ListView
        ObjectAnimator objectAnimatorListView = ObjectAnimator.ofPropertyValuesHolder(listView,
                PropertyValuesHolder.ofFloat("translationY", 100),
                PropertyValuesHolder.ofFloat("alpha", 0));

        // Lade 300ms um die ListView zu animieren
        objectAnimatorListView.setDuration(300);
        // After this the list is invisible but still in the layout.
        objectAnimatorListView.start();

        // Entferne den Hintergrund
        editText.setBackgroundDrawable(null);

        // EditText deaktivieren
        editText.setEnabled(false);

        // Entfernen von dem Focus
        editText.setError(null);

        // Lade die System Box
        LinearLayout linearLayoutBoxSystem = (LinearLayout) findViewById(R.id.LinearLayoutBoxSystem);

        // Aktiviere diese Box
        linearLayoutBoxSystem.setEnabled(true);
    }


    /* --------------------------------------------------------------------------------------------
     * showViewElements
     * --------------------------------------------------------------------------------------------
     */
    private void showViewElements(View v, ListView listView, ImageView imageView, EditText editText) {

        // Animiere den Button
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(v,
                PropertyValuesHolder.ofFloat("scaleX", 1),
                PropertyValuesHolder.ofFloat("scaleY", 1));

        // Lade 300ms um den Button anzufassen
        objectAnimator.setDuration(300);
        // onResume also calls this, so returning from MainActivity or a cancelled connection
        // restores the screen. A single value per property animates from the current value. On the
        // first onResume the views are already at scale 1, translation 0 and alpha 1, so nothing
        // visibly moves.
        objectAnimator.start();

        // Animiere die ListView
        ObjectAnimator objectAnimatorListView = ObjectAnimator.ofPropertyValuesHolder(listView,
                PropertyValuesHolder.ofFloat("translationY", 0),
                PropertyValuesHolder.ofFloat("alpha", 1));

        // Lade 300ms um die ListView zu animieren
        objectAnimatorListView.setDuration(300);
        objectAnimatorListView.start();

        // Zurueck auf standard stellen. This is the same drawable that hideViewElements and the
        // search step remove. Keep it identical to the one in the search callback.
        editText.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_login_stats));

        //Id aktivieren
        editText.setEnabled(true);
    }
}

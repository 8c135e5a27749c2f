/*
 * Runs a form where the user types a phone number and a message, keeps both in the record store,
 * and sends them through SmsSendThread. The constructor reads records 2, 3 and 4 (phone, message,
 * ticker text), or seeds the store on first run, and then builds the text fields that startApp
 * appends. commandAction saves the fields on every command, then sends, returns from the result
 * form, shows the info alert or exits. The send thread shares phone, message, resultForm and
 * loadingItem.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

public final class SmsMidlet extends MIDlet implements CommandListener {

    RecordStoreHelper store = new RecordStoreHelper();
    Display display = Display.getDisplay(this);
    String phone = null;
    String message = null;
    String url = null;
    String urlSlash = "/";
    String baseUrl = "http://";
    String tickerText;
    String remainingCount;
    private Command sendCommand = new Command("G\u01b0\u0309i", Command.OK, 0);
    Command infoCommand = new Command("Th\u00f4ng tin", Command.HELP, 2);
    Command backCommand = new Command("Tr\u01a1\u0309 v\u00ea\u0300", Command.BACK, 1);
    Form mainForm = new Form("Tin nh\u0103\u0301n m\u01a1\u0301i");
    private Ticker ticker;
    LoadingItem loadingItem = new LoadingItem(null);
    Form resultForm;
    private Alert infoAlert = new Alert("Th\u00f4ng tin",
            "\u0110\u01b0\u01a1\u0323c ta\u0323o b\u01a1\u0309i L\u00ea V\u0103n Minh"
            + " (c)2012,\n Du\u0300ng \u0111\u00ea\u0309 g\u01b0\u0309i 10 tin nh\u0103\u0301n mi\u00ea\u0303n phi\u0301 m\u00f4\u0303i nga\u0300y t\u01b0\u0300 Viettel.\n\u0110a\u0303 th\u00eam ch\u01b0\u0301c n\u0103ng nh\u01a1\u0301 tin nh\u0103\u0301n khi thoa\u0301t.",
            null,
            AlertType.WARNING);
    private TextField phoneField;
    private TextField messageField;

    public void startApp() {

        ticker = new Ticker(tickerText);
        mainForm.setTicker(ticker);

        // On a resume after pauseApp the form already holds its items.
        if (mainForm.size() == 0) {
            mainForm.append(phoneField);
            mainForm.append(loadingItem);
            mainForm.append(messageField);
            // Items 3 and 4 are placeholders; commandAction and the send thread replace index 4
            // with status text through set(4, …).
            mainForm.append("");
            mainForm.append("\n");
        }

        mainForm.addCommand(infoCommand);
        mainForm.addCommand(sendCommand);
        mainForm.addCommand(backCommand);

        mainForm.setCommandListener(this);

        display.setCurrent(mainForm);
        
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        
        // Phone goes to record 2 as raw bytes and message to record 3 in writeUTF form, the same
        // way the constructor reads them back.
        store.openStore();
        store.updateRecord(2, phoneField.getString());
        store.putRecordUtf(3, messageField.getString());
        store.closeStore();
        notifyDestroyed();
    }

    // Control events
    public void commandAction(Command command, Displayable displayable) {

        this.phone = phoneField.getString();
        this.message = messageField.getString();
        
        // Save the current values
        store.openStore();
        store.updateRecord(2, this.phone);
        store.putRecordUtf(3, this.message);
        store.closeStore();
        
        if (command == sendCommand) {

            // A number shorter than 6 characters only raises an alert, and nothing is sent.
            if (phone.length() < 6) {
                Alert phoneAlert = new Alert("Phone number",
                        "Sao i\u0301t th\u00ea\u0301. Ha\u0303y xem la\u0323i s\u00f4\u0301 \u0111i\u00ea\u0323n thoa\u0323i !\n", null, AlertType.WARNING);
                display.setCurrent(phoneAlert);
                

            } else {

                this.phone = normalizePhone(phone);
                this.phone = this.phone.trim();
                mainForm.setTitle("Xin ch\u01a1\u0300...");
                mainForm.set(4, new StringItem(null, "\u0110ang g\u01b0\u0309i tin nh\u0103\u0301n..."));
                // running is set before the loading thread starts so that its loop runs at once;
                // the send thread clears it when it is done.
                loadingItem.running = true;
                (new Thread(loadingItem)).start();
                (new SmsSendThread(this)).start();
                
            }


        } else if ((command == backCommand & displayable == resultForm)) {

            display.setCurrent(mainForm);
            mainForm.set(4, new StringItem(null, "."));
            mainForm.setTitle("G\u01b0\u0309i tin ti\u00ea\u0301p theo");

        } else if (command == infoCommand) {

            Display.getDisplay(this).setCurrent(infoAlert);

        } else if (command == backCommand & displayable == mainForm) {

            destroyApp(true);

        }
    }
    
    // Turns a "+84..." number into the local "0..." form
    private static String normalizePhone(String originalPhone) {
        String normalPhone = new String();
        // Checks characters 1 and 2, so "+84912" becomes "0" plus "912", giving "0912"; "0912345"
        // is returned unchanged.
        if (originalPhone.substring(1, 3).equals("84")) {
            
            normalPhone = "0";

            for (int i = 3; i < originalPhone.length(); i++) {
                normalPhone += originalPhone.substring(i, i + 1);
            }
        } else {
            return originalPhone;
        }
        return normalPhone;
    }

    public SmsMidlet() {
        store.openStore();

        // Record 1 only marks that the store was seeded; if it exists, the other records are read
        // back.
        if (store.getRecord(1) != null) {
            phone = store.getRecord(2);
            message = store.getRecordUtf(3);
            tickerText = store.getRecordUtf(4);
        } else {
            
            // A fresh store numbers records from 1, so these four adds give ids 1 to 4; record 4
            // is then rewritten in writeUTF form, the form getRecordUtf reads.
            store.addRecord("1");
            store.addRecord("+84");
            store.addRecord("...");
            store.addRecord("...");
            store.putRecordUtf(4, "tips.example : lu\u00f4n c\u00e2\u0323p nh\u00e2\u0323t nh\u01b0\u0303ng thu\u0309 thu\u00e2\u0323t hay , m\u01a1\u0300i ba\u0323n ghe\u0301 th\u0103m tips.example");
            tickerText = store.getRecordUtf(4);
        }

        store.closeStore();

        // On first run phone and message are still null here, which TextField shows as empty text;
        // the limits are 30 and 111 characters.
        phoneField = new TextField("S\u00f4\u0301 \u0111i\u00ea\u0323n thoa\u0323i:", phone, 30, TextField.PHONENUMBER);
        messageField = new TextField("Tin nh\u0103\u0301n:", message, 111, TextField.ANY);
    }
}

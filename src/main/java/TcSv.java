/*
 * Runs a Swing-hosted chat relay: settings are read from a scrambled one-line file, edited in a
 * modal dialog, saved, and then one front-door socket on the base port hands each client a slot. A
 * login on the front door starts a Receiver and a Sender for that slot, on ports port+1+2*slot and
 * port+2+2*slot. Receivers write each client's latest line into lastLines and flag it in unsent,
 * and every Sender polls those flags every 15 ms and forwards the lines to its own client. Only
 * one front-door Tik thread listens at a time; each sets newTik when done, and TikStarter polls
 * that flag to start the next one.
 */
import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class TcSv extends JFrame{
 /**
  * The literal "none" stands for no password, both in the dialog and in the banner mask.
  */
 String password = "none";
 String passwordMask = "none";
 String chosenMessage;
 String message = "TkiChatへようこそ";
 boolean debug=false;
 /**
  * Set by a finishing Tik and cleared by TikStarter once it has started a replacement listener on
  * the base port.
  */
 boolean newTik = false;
 int maxMembers = 10;
 int members= 0;
 int port = 3000;
 /**
  * These arrays are sized with the field default of 10 before the constructor changes maxMembers,
  * and the dialog slider also tops out at 10, so every slot index stays in bounds.
  */
 ServerSocket[] receiveServers = new ServerSocket[maxMembers];
 ServerSocket[] sendServers = new ServerSocket[maxMembers];
 /**
  * Holds only the most recent line per slot; a newer line overwrites it even if some senders have
  * not yet read the old one.
  */
 String[] lastLines = new String[maxMembers];
 String[] names = new String[maxMembers];
 boolean[] receiveEnded = new boolean[maxMembers];
 boolean[] slotUsed = new boolean[maxMembers];
 /**
  * unsent[a][b] is true while slot b's Sender still has to look at slot a's latest line; a
  * Receiver sets a whole row, and each Sender clears its own column.
  */
 boolean[][] unsent = new boolean[maxMembers][maxMembers];
 JTextArea Txt;
 String DAT;
 String VER = " ver 0.92";

 public static void main(String[] args) {
  new TcSv();
 }

 public TcSv() {
  // The loaded line splits on the separator into members, message, password and port; for example,
  // the built-in default gives 5, the welcome text, "none" and 3000.
  loadSettings();
  String[] ss = DAT.split("T#C_A");
  maxMembers = Integer.parseInt(ss[0]);
  message = ss[1];
  password = ss[2];
  port = Integer.parseInt(ss[3]);
  message = showDialog(maxMembers,message,password,port);

  // showDialog returns the cancel sentinel when Cancel is pressed or the dialog is closed, and
  // then the process exits without saving.
  if(!message.equals("CANCEL_SaVer_Start")){
   saveSettings();
   // Checks the ports before startServer opens any of them, so a busy port ends the program here
   // instead of inside a worker thread.
   checkPorts();
  startServer();
  }else{
   System.exit(0);
  }
 }
 public void startServer() {

  setSize(400, 200);
  Image icon = Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("tki.png"));
  setIconImage(icon);
  setResizable(false);
  setTitle("Tki Chat Saver");
  setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
  Txt = new JTextArea(20, 10);
  Txt.setEditable(false);
  Txt.setBackground(Color.BLACK);
  Txt.setForeground(Color.GREEN);
  Txt.setLineWrap(true);
  JScrollPane JSp = new JScrollPane(Txt);
  getContentPane().add(JSp);
  setVisible(true);
  System.gc();
  // Clears every slot up to maxMembers so no Sender sees a stale unsent flag or an empty name as
  // null.
  for(int i=0; i<maxMembers; i++) {
   lastLines[i] = "";
   names[i] = "";
   receiveEnded[i] = false;
   slotUsed[i] = false;
   for(int i2=0; i2<maxMembers; i2++) {
    unsent[i][i2] = false;
   }
  }
  if(!password.equals("none")){
   passwordMask = "******";
  }

  // The upper port in the banner is port+maxMembers*2, the last Sender port; for example, port
  // 3000 with 5 members shows 3000～3010.
  log("TKICHAT"+VER.concat("\nCOPYRIGHT(C) 2005 SAMPLE AUTHOR ALL RIGHTS RESERVED").concat("\n").concat("PORT:").concat(port+"").concat("～").concat((port+maxMembers*2)+"").concat(" MENBER:").concat(maxMembers+"").concat(" PASS:").concat(passwordMask) .concat(" SAVER STARTED"));

    new TikStarter(this).start();
 }
 /**
  * Keeps exactly one Tik listening: it starts the first one, then every 15 ms starts a new one
  * whenever the previous one has raised newTik.
  */
 static class TikStarter extends Thread {
  private final TcSv owner;
  TikStarter(TcSv owner) {
   this.owner = owner;
  }
  public void run() {
   new Tik(owner).start();
   while(true) {
    try{
     sleep(15);
    }catch(InterruptedException e) {
    }
    if(owner.newTik) {
     new Tik(owner).start();
     owner.newTik = false;
    }
   }
  }
 }
 /**
  * Probes 3+2*maxMembers consecutive ports by opening and closing each one; for example, 3000 with
  * 5 members tests 3000 through 3012, and the first failure shows a warning and exits.
  */
 public void checkPorts(){
  try{
   for(int i=0;i<3+maxMembers*2;i++){
    new ServerSocket(port+i).close();
   }
  }catch(Exception e){
   JOptionPane.showMessageDialog(null, "ポート番号".concat(port+"").concat("からのPORTは既に使用されています。\nPORT番号を変更してから再度起動してください。"), "", JOptionPane.WARNING_MESSAGE);
   System.exit(0);
  }
 }
 public void log(String line) {
  Txt.append(line + "\n");
 }

 public void loadSettings() {
  try{
   FileReader in = new FileReader("svcof.dat");
         BufferedReader BiIn = new BufferedReader(in);
   // The whole settings record is the first line of the file, unscrambled before the constructor
   // splits it.
   DAT = unscramble(BiIn.readLine());
   BiIn.close();
         in.close();
  }catch(IOException e){
   // Used when the file cannot be read, for example on the first run before saveSettings has ever
   // written it.
   DAT = "5T#C_ATkiChatへようこそT#C_AnoneT#C_A3000";
  }
 }

 // unscrambles the line read from the settings file
 public String unscramble(String line){
  // Reverses the buffer and then moves the front character back into the interleaved position,
  // stepping by two with an offset that depends on odd or even length; for example, "dbac"
  // reversed is "cabd", which becomes "abcd" after the two passes.
  int l = line.length();
  StringBuffer sb = new StringBuffer(line);
  sb.reverse();
  if(line.length()%2==1){
   for(int f = 0;f<l;f+=2){
    sb.insert(l-f,sb.charAt(0));
    sb.deleteCharAt(0);
   }
  }else{
   for(int f = 0;f<l;f+=2){
    sb.insert(l-f-1,sb.charAt(0));
    sb.deleteCharAt(0);
   }
  }
  return sb.toString();
 }

 // scrambles the settings line before it is written
 public String scramble(String line){
  // For each even index it removes that position and puts the original character at the front,
  // then reverses; for example, "abcd" becomes "cabd" and then "dbac", which unscramble turns back
  // into "abcd".
  StringBuffer sb = new StringBuffer(line);
  int l = line.length();
  for(int f = 0;f<l;f+=2){
   sb.deleteCharAt(f);
   sb.insert(0,line.charAt(f));
  }
  sb.reverse();
  return sb.toString();
 }
 public void saveSettings() {
  try{
   FileWriter out = new FileWriter("svcof.dat");
         PrintWriter PrOut = new PrintWriter(out);
   // Writes chosenMessage rather than message, in the same four-field order that the constructor
   // splits, and ignores write failures.
   PrOut.println(scramble(Integer.toString(maxMembers).concat("T#C_A").
                                   concat(chosenMessage).concat("T#C_A")
                                   .concat(password).concat("T#C_A")
                                   .concat(Integer.toString(port))
                                   ));
   PrOut.close();
         out.close();
  }catch(IOException e){
  }
 }
 public String showDialog(int initialMembers,String initialMessage,String initialPassword,int initialPort){
   // Preset to the cancel sentinel so that closing the window, not only the Cancel button, leads
   // to an exit.
   chosenMessage = "CANCEL_SaVer_Start";
   JFrame JFr = new JFrame();
   final JDialog Dg = new JDialog(JFr,"",true);
   JLabel memberLabel = new JLabel("MENBER");
   memberLabel.setToolTipText("参加最大人数");
   JLabel messageLabel = new JLabel("MESSAGE");
   messageLabel.setToolTipText("表示メッセージ(30文字内)");
   JLabel passwordLabel = new JLabel("PASS WORD");
   passwordLabel.setToolTipText("パスワード(6文字内)");
   JLabel portLabel = new JLabel("PORT");
   portLabel.setToolTipText("使用するポートの最小値");
   final JLabel memberCount = new JLabel(String.valueOf(maxMembers));
   memberCount.setForeground(Color.blue);
   final JTextField messageField = new JTextField(initialMessage,10);
   final JTextField portField = new JTextField(String.valueOf(initialPort),5);
   final JPasswordField passwordField = new JPasswordField(10);
  // The slider is limited to 2–10 members, and its listener writes straight into maxMembers before
  // Start is pressed.
  final JSlider memberSlider = new JSlider(JSlider.HORIZONTAL, 2, 10, initialMembers);
  memberSlider.setPaintTicks(true);
  memberSlider.setMajorTickSpacing(1);
  memberSlider.setPaintLabels(true);
   JButton startButton = new JButton("Start");
   startButton.setToolTipText("設定を保存し、サーバーをスタート");
   startButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e){
      // An empty password becomes "none" and a longer one is cut to 6 characters; the message is
      // likewise limited to 30 characters with the welcome text as its default.
      String passwordText = new String(passwordField.getPassword());
      if(passwordText.length() < 1){
       passwordText = "none";
      }else if(passwordText.length() > 6){
       passwordText = passwordText.substring(0,6);
      }
      String messageText = messageField.getText();
      if(messageText.length() < 1){
       messageText = "TkiChatへようこそ";
      }else if(messageText.length() > 30){
       messageText = messageText.substring(0,30);
      }
      password = passwordText;
      try{
       port = Integer.parseInt(portField.getText());
       // A non-numeric value or one outside 0–10000 falls back to 3000.
       if(port>10000||port<0){
        port = 3000;
       }
      }catch(NumberFormatException NFe){
       port=3000;
      }
      chosenMessage = messageText;
      Dg.dispose();
         }
        });
   JButton cancelButton = new JButton("Cansel");
   cancelButton.setToolTipText("キャンセル");
   cancelButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e){
      chosenMessage = "CANCEL_SaVer_Start";
      Dg.dispose();
         }
        });
   JButton resetButton = new JButton("Reset");
   resetButton.setToolTipText("初期値に戻す");
   resetButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e){
      messageField.setText("TkiChatへようこそ");
      passwordField.setText("none");
                     portField.setText("3000");
                     // Reset changes maxMembers at once, and the slider's change listener sets it
                     // to 5 again.
                     maxMembers = 5;
                     memberSlider.setValue(5);
                     memberCount.setText("5");
         }
        });

  memberSlider.addChangeListener(new ChangeListener(){
   public void stateChanged(ChangeEvent e){
     maxMembers = memberSlider.getValue();
    memberCount.setText(String.valueOf(maxMembers));
   }
  });
  passwordField.setText(initialPassword);

  Dg.setSize(320,220);
  Dg.setLocationRelativeTo(null);
  Dg.setResizable(false);
  Dg.getContentPane().setLayout(null);
  Dg.getContentPane().add(memberLabel);
  memberLabel.setBounds(30,20,70,20);
  Dg.getContentPane().add(messageLabel);
  messageLabel.setBounds(30,55,70,20);
  Dg.getContentPane().add(messageField);
  messageField.setBounds(105,55,120,20);
  Dg.getContentPane().add(passwordLabel);
  passwordLabel.setBounds(30,85,75,20);
  Dg.getContentPane().add(memberCount);
  memberCount.setBounds(270,20,20,20);

  Dg.getContentPane().add(portLabel);
  portLabel.setBounds(30,115,70,20);
  Dg.getContentPane().add(portField);
  portField.setBounds(105,115,50,20);

  Dg.getContentPane().add(memberSlider);
  memberSlider.setBounds(100,10,130,45);
  Dg.getContentPane().add(passwordField);
  passwordField.setBounds(105,85,80,20);
  Dg.getContentPane().add(startButton);
  startButton.setBounds(70,145,80,27);
  Dg.getContentPane().add(cancelButton);
  cancelButton.setBounds(180,145,80,27);
  Dg.getContentPane().add(resetButton);
  resetButton.setBounds(180,115,80,27);
  // The dialog is modal, so this call blocks until Start, Cancel or Reset's neighbours dispose it,
  // and only then is chosenMessage returned.
  Dg.setVisible(true);

  return chosenMessage;
 }
 public void debugLog(String line) {
  if(debug) {
   log(line);
  }
 }
 static class Receiver extends Thread{//受信
  private final TcSv owner;
  private int id;
  public Receiver(TcSv owner,int i) {
   this.owner = owner;
   this.id = i;
  }//コンストラク
  public void run() {
   receive();
  }
  public void receive() {
   String line = "";
   owner.debugLog(id+"受信サーバ起動");
   try{
   InetAddress ia = InetAddress.getLocalHost();
   // The Tik that started this thread polls this field to learn when the socket exists, so it must
   // be assigned before accept blocks.
   owner.receiveServers[id] = new ServerSocket(owner.port+1+id*2);

   Socket sck = owner.receiveServers[id].accept();

     owner.debugLog("<"+ia.getHostAddress()+">"+id+"is sv accept...");
        owner.slotUsed[id] = true;
    InputStreamReader in = new InputStreamReader(sck.getInputStream());
    BufferedReader BIn = new BufferedReader(in);
    while(true){
     if(!owner.receiveEnded[id]){
      line = BIn.readLine();
      if(line==null){
       line = "";
      }
      // A line that carries the name marker sets the slot's name to the text before the marker;
      // the Sender later answers such a line with the member list.
      if(line.indexOf("Sample_Chat=TkiChat")!=-1){
       owner.names[id] = line.split("Sample_Chat=TkiChat",-1)[0];
      }
      // A null read at end of stream is first turned into "" and then into "Good bye!", so a
      // dropped connection ends the loop like an explicit goodbye.
      if(line.length()<1){
       line = "Good bye!";
      }
      owner.lastLines[id] = line;
      // Flags this line for every slot's Sender, including this slot's own, which is how the echo
      // and the member list reach the sender.
      for(int b = 0 ; b < owner.maxMembers ; b++){
       owner.unsent[id][b] = true;
      }

    if(line.equals("Good bye!")){
     owner.receiveEnded[id] = true;
    owner.debugLog(id+"受信サーバー終了:");
    break;
    }
     }else{
     break;
    }
    }
    owner.receiveServers[id].close();
    sck.close();
   }catch(IOException ex){
    owner.debugLog(id+"受信サーバーエラーが発生:");
   }finally{
     // Marks the slot as ended and closes the Sender's socket as well, so a Sender still waiting
     // in accept fails and runs its logoff steps.
     owner.receiveEnded[id] = true;
    try{
    if(owner.receiveServers[id]!=null){
     owner.receiveServers[id].close();
    if(owner.sendServers[id]!=null){
     owner.sendServers[id].close();
    }
   }
   }catch(IOException et){
   }
   }
  }
 }

 static class Sender extends Thread{//送信
  private final TcSv owner;
  private int id;
  public Sender(TcSv owner,int i) {
   this.owner = owner;
   this.id = i;
  }//コンストラク
  public void run() {
   send();
  }
  public void send() {
   owner.debugLog(id+"送信サーバー起動");
   try{
    InetAddress ia = InetAddress.getLocalHost();
   // The accept timeout of 10 seconds limits how long a slot waits for the client's second
   // connection; a timeout is an IOException and goes straight to the logoff steps in finally.
   owner.sendServers[id] = new ServerSocket(owner.port+2+id*2);
      owner.sendServers[id].setSoTimeout(10000);
   Socket sck = owner.sendServers[id].accept();

   // The count rises only after a successful accept, and it falls only when the loop sees the
   // Receiver has ended.
   owner.members++;
     owner.log("<"+ia.getHostAddress()+">"+id+"cl is accept..."+owner.members+"/"+owner.maxMembers);
    PrintWriter out = new PrintWriter(sck.getOutputStream(),true);
    while(true){
     try{
      sleep(15);
     }catch(InterruptedException e) {
     }
     // Takes each flagged source once, clearing its flag before sending, so a line is forwarded at
     // most once per overwrite.
     for(int a = 0 ; a < owner.maxMembers ; a++){
      if(owner.unsent[a][id]){
       owner.unsent[a][id] = false;
       if(owner.lastLines[a].length()>0){
        if(a == id){
         // The client's own marker line gets the roster instead of an echo: members, the marker,
         // the maximum, the marker, then one "i:name" entry per used slot.
         if(owner.lastLines[id].indexOf("Sample_Chat=TkiChat")!=-1){
          String nameList = "";
          for(int i=0;i<owner.maxMembers;i++){
           if(owner.slotUsed[i]){
            nameList = nameList.concat(i+":"+owner.names[i]+"Sample_Chat=NAMEDATAin");
           }
          }
          out.println(owner.members+"Sample_Chat=NAMEDATAin"+owner.maxMembers+"Sample_Chat=NAMEDATAin"+nameList);
         }else{
          // A line starting with the full-width "＞" is echoed to its author without its first two
          // characters, wrapped in a colour tag.
          if(owner.lastLines[a].length()>1 && owner.lastLines[a].startsWith("＞")){
           out.println("<font color=#ee55ff>"+owner.lastLines[a].substring(2)+"</font>");
          }else{
           out.println(owner.lastLines[a]);
          }
         }
        }else{
         if(owner.lastLines[a].length()>1 && owner.lastLines[a].startsWith("＞")){
          // From another slot, a "＞" line goes only to the slot whose id equals the single
          // character after the "＞"; for example, "＞3hi" reaches only slot 3, as " from hi" in
          // colour. Other lines go to every client.
          if(String.valueOf(id).equals(owner.lastLines[a].substring(1,2))){
           out.println("<font color=#ee55ff>"+" from "+owner.lastLines[a].substring(2)+"</font>");
         }
        }else{
         out.println(owner.lastLines[a]);
        }
       }
      }
     }
    }

    // receiveEnded is the only exit from the loop, so the Sender keeps polling until its Receiver
    // finishes.
    if(owner.receiveEnded[id]){
     owner.debugLog(id+"送信サーバ強制終了:");
     owner.members--;
        break;
    }
   }
    sck.close();
   }catch(IOException ex){
    owner.debugLog(id+"送信サーバーエラーが発生:");
   }finally{
   try{
    if(owner.sendServers[id]!=null){
     owner.sendServers[id].close();
  if(owner.receiveServers[id]!=null){
     owner.receiveServers[id].close();
    }
      }
     }catch(IOException et){
     }
     // Replaces the slot's last line with a logoff record and flags it for every slot, so the
     // other Senders tell their clients the name has left.
     owner.lastLines[id] = id+":"+owner.names[id]+"Sample_Chat=NAMEDATAout";
     for(int a = 0 ; a < owner.maxMembers ; a++){
      owner.unsent[id][a] = true;
     }
     owner.names[id] = "";
     owner.log(id+" is logoff :"+owner.members+"/"+owner.maxMembers);
     // The slot is released last, after the logoff line is queued, so freeSlot cannot hand it out
     // while that cleanup is still running.
     owner.slotUsed[id] = false;
   }
  }
 }
 static class Tik extends Thread{
  private final TcSv owner;
  private ServerSocket server;
  private int slot;
  Tik(TcSv owner) {
   this.owner = owner;
   this.slot = 0;
  }
  /**
   * Returns the lowest index whose slotUsed flag is false.
   */
  public synchronized int freeSlot() {
   for(int i = 0; i < owner.maxMembers; i++) {
    if(!owner.slotUsed[i]) {
     return i;
    }
   }
   // When the loop finds no free slot, 999 is the "full" value that run checks for.
   if(owner.slotUsed[owner.maxMembers-1]) {
    return 999;
   } else {
    return owner.maxMembers-1;
   }
  }

  public void run() {
   String line = "";
   try{
   InetAddress ia = InetAddress.getLocalHost();
   // Every Tik binds the same base port, so a new one is only started after this one has closed
   // its socket.
   server = new ServerSocket(owner.port);
   // If no client connects within 180 seconds, the timeout branch closes the socket and requests a
   // new Tik, so the base port keeps being served.
   server.setSoTimeout(180000);
   Socket sck = server.accept();
   owner.debugLog("<"+ia.getHostAddress()+">is sk accept...");
   slot = freeSlot();

   // A full server writes "999:" and a notice, pauses briefly, and closes without reading anything
   // from the client.
   if(slot == 999) {
     PrintWriter out = new PrintWriter(sck.getOutputStream(),true);
    owner.debugLog("over menber");
    out.println(slot+":"+"ただいま満室です。");
    try{
     sleep(15);
    }catch(InterruptedException e) {
    }
    out.close();
    sck.close();
    server.close();
     owner.newTik = true;
     return;
   }else{
    InputStreamReader in = new InputStreamReader(sck.getInputStream());
    BufferedReader BIn = new BufferedReader(in);
    PrintWriter out = new PrintWriter(sck.getOutputStream(),true);

    line = BIn.readLine();
    if(line==null){
     line = "";
    }
    owner.debugLog(slot+":"+line);
    // A line containing the login keyword must equal the keyword followed by the password exactly;
    // with no password set, the expected value ends in "none".
    if(line.indexOf("secand_login")!=-1){
     if(line.equals("secand_login".concat(owner.password))){
      owner.receiveEnded[slot] = false;
      owner.slotUsed[slot] = true;
      // Clears this slot's column so that its new Sender does not forward lines that were left
      // over from before the login.
      for(int fa = 0 ; fa < owner.maxMembers ; fa++){
       owner.unsent[fa][slot] = false;
      }
      int tries = 0;
      owner.receiveServers[slot] = null;
      new Receiver(owner,slot).start();
      new Sender(owner,slot).start();
      // Waits at most 80 × 100 ms = 8 s for the Receiver to open its port, then 250 ms more, so
      // the client is told the slot only after it can connect.
      while(owner.receiveServers[slot]==null && tries<8*10){
       try{
        sleep(100);
       }catch(InterruptedException e) {
       }
       tries++;
      }
      try{
       sleep(250);
      }catch(InterruptedException e) {
      }
      // The success reply is "slot:tc_scses_lin:members:max"; the client then connects to
      // port+1+2*slot and port+2+2*slot.
      out.println(slot+":"+"tc_scses_lin"+":"+owner.members+":"+owner.maxMembers);
      line = "";
      sck.close();
      server.close();
      in.close();
      BIn.close();
      out.close();
      owner.newTik = true;
      }else{
      // A wrong password gets the same layout with tc_fail_pass, and no slot is marked used.
      out.println(slot+":"+"tc_fail_pass"+":"+owner.members+":"+owner.maxMembers);
      line = "";
      sck.close();
      server.close();
      in.close();
      BIn.close();
      out.close();
      owner.newTik = true;
      }
    }else{
    // A line without the login keyword gets a status reply: slot, member count, maximum and the
    // welcome message.
    out.println(slot+":"+"tkichat"+":"+owner.members+":"+owner.maxMembers+":"+owner.message);
    line = "";
    sck.close();
    server.close();
    in.close();
    BIn.close();
    out.close();
    owner.newTik = true;
    }
    owner.debugLog(slot+":tkisv thred close");
    }
   }catch(SocketTimeoutException ste){
    try{
    if(!server.isClosed()){
     server.close();
     owner.newTik = true;
    }
    }catch(IOException ew){
    }
   }catch(IOException ex){
    owner.log("サーバーエラーが発生:");
    owner.newTik = true;
   }finally{
    try{
    if(server!=null){
    // Raised again here so that a replacement listener is started after any path, including
    // errors, once this socket has been created.
    owner.newTik = true;
    server.close();
    }
    }catch(IOException et){
    }
   }
  }
 }
}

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
 String password = "none";
 String passwordMask = "none";
 String chosenMessage;
 String message = "TkiChatへようこそ";
 boolean debug=false;
 boolean newTik = false;
 int maxMembers = 10;
 int members= 0;
 int port = 3000;
 ServerSocket[] receiveServers = new ServerSocket[maxMembers];
 ServerSocket[] sendServers = new ServerSocket[maxMembers];
 String[] lastLines = new String[maxMembers];
 String[] names = new String[maxMembers];
 boolean[] receiveEnded = new boolean[maxMembers];
 boolean[] slotUsed = new boolean[maxMembers];
 boolean[][] unsent = new boolean[maxMembers][maxMembers];
 JTextArea Txt;
 String DAT;
 String VER = " ver 0.92";

 public static void main(String[] rg) {
  new TcSv();
 }

 public TcSv() {
  loadSettings();
  String[] ss = DAT.split("T#C_A");
  maxMembers = Integer.parseInt(ss[0]);
  message = ss[1];
  password = ss[2];
  port = Integer.parseInt(ss[3]);
  message = showDialog(maxMembers,message,password,port);

  if(!message.equals("CANCEL_SaVer_Start")){
   saveSettings();
   checkPorts();
  startServer();
  }else{
   System.exit(0);
  }
 }
 public void startServer() {

  setSize(400, 200);
  Image img2 = Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("tki.png"));
  setIconImage(img2);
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

  log("TKICHAT"+VER.concat("\nCOPYRIGHT(C) 2005 SAMPLE AUTHOR ALL RIGHTS RESERVED").concat("\n").concat("PORT:").concat(port+"").concat("～").concat((port+maxMembers*2)+"").concat(" MENBER:").concat(maxMembers+"").concat(" PASS:").concat(passwordMask) .concat(" SAVER STARTED"));

    new TikStarter(this).start();
 }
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
 public void log(String m2) {
  Txt.append(m2 + "\n");
 }

 public void loadSettings() {
  try{
   FileReader in = new FileReader("svcof.dat");
         BufferedReader BiIn = new BufferedReader(in);
   DAT = unscramble(BiIn.readLine());
   BiIn.close();
         in.close();
  }catch(IOException e){
   DAT = "5T#C_ATkiChatへようこそT#C_AnoneT#C_A3000";
  }
 }

 // unscrambles the line read from the settings file
 public String unscramble(String line){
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
 public String showDialog(int sis,String m2,String pa,int pt){
   chosenMessage = "CANCEL_SaVer_Start";
   JFrame JFr = new JFrame();
   final JDialog Dg = new JDialog(JFr,"",true);
   JLabel la1 = new JLabel("MENBER");
   la1.setToolTipText("参加最大人数");
   JLabel la2 = new JLabel("MESSAGE");
   la2.setToolTipText("表示メッセージ(30文字内)");
   JLabel la3 = new JLabel("PASS WORD");
   la3.setToolTipText("パスワード(6文字内)");
   JLabel la5 = new JLabel("PORT");
   la5.setToolTipText("使用するポートの最小値");
   final JLabel la4 = new JLabel(String.valueOf(maxMembers));
   la4.setForeground(Color.blue);
   final JTextField T1 = new JTextField(m2,10);
   final JTextField T3 = new JTextField(String.valueOf(pt),5);
   final JPasswordField T2 = new JPasswordField(10);
  final JSlider rsdr = new JSlider(JSlider.HORIZONTAL, 2, 10, sis);
  rsdr.setPaintTicks(true);
  rsdr.setMajorTickSpacing(1);
  rsdr.setPaintLabels(true);
   JButton B1 = new JButton("Start");
   B1.setToolTipText("設定を保存し、サーバーをスタート");
   B1.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e){
      String t2 = new String(T2.getPassword());
      if(t2.length() < 1){
       t2 = "none";
      }else if(t2.length() > 6){
       t2 = t2.substring(0,6);
      }
      String t1 = T1.getText();
      if(t1.length() < 1){
       t1 = "TkiChatへようこそ";
      }else if(t1.length() > 30){
       t1 = t1.substring(0,30);
      }
      password = t2;
      try{
       port = Integer.parseInt(T3.getText());
       if(port>10000||port<0){
        port = 3000;
       }
      }catch(NumberFormatException NFe){
       port=3000;
      }
      chosenMessage = t1;
      Dg.dispose();
         }
        });
   JButton B2 = new JButton("Cansel");
   B2.setToolTipText("キャンセル");
   B2.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e){
      chosenMessage = "CANCEL_SaVer_Start";
      Dg.dispose();
         }
        });
   JButton B3 = new JButton("Reset");
   B3.setToolTipText("初期値に戻す");
   B3.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e){
      T1.setText("TkiChatへようこそ");
      T2.setText("none");
                     T3.setText("3000");
                     maxMembers = 5;
                     rsdr.setValue(5);
                     la4.setText("5");
         }
        });

  rsdr.addChangeListener(new ChangeListener(){
   public void stateChanged(ChangeEvent e){
     maxMembers = rsdr.getValue();
    la4.setText(String.valueOf(maxMembers));
   }
  });
  T2.setText(pa);

  Dg.setSize(320,220);
  Dg.setLocationRelativeTo(null);
  Dg.setResizable(false);
  Dg.getContentPane().setLayout(null);
  Dg.getContentPane().add(la1);
  la1.setBounds(30,20,70,20);
  Dg.getContentPane().add(la2);
  la2.setBounds(30,55,70,20);
  Dg.getContentPane().add(T1);
  T1.setBounds(105,55,120,20);
  Dg.getContentPane().add(la3);
  la3.setBounds(30,85,75,20);
  Dg.getContentPane().add(la4);
  la4.setBounds(270,20,20,20);

  Dg.getContentPane().add(la5);
  la5.setBounds(30,115,70,20);
  Dg.getContentPane().add(T3);
  T3.setBounds(105,115,50,20);

  Dg.getContentPane().add(rsdr);
  rsdr.setBounds(100,10,130,45);
  Dg.getContentPane().add(T2);
  T2.setBounds(105,85,80,20);
  Dg.getContentPane().add(B1);
  B1.setBounds(70,145,80,27);
  Dg.getContentPane().add(B2);
  B2.setBounds(180,145,80,27);
  Dg.getContentPane().add(B3);
  B3.setBounds(180,115,80,27);
  Dg.setVisible(true);

  return chosenMessage;
 }
 public void debugLog(String st) {
  if(debug) {
   log(st);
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
   String m2 = "";
   owner.debugLog(id+"受信サーバ起動");
   try{
   InetAddress ia = InetAddress.getLocalHost();
   owner.receiveServers[id] = new ServerSocket(owner.port+1+id*2);

   Socket sck = owner.receiveServers[id].accept();

     owner.debugLog("<"+ia.getHostAddress()+">"+id+"is sv accept...");
        owner.slotUsed[id] = true;
    InputStreamReader in = new InputStreamReader(sck.getInputStream());
    BufferedReader BIn = new BufferedReader(in);
    while(true){
     if(!owner.receiveEnded[id]){
      m2 = BIn.readLine();
      if(m2==null){
       m2 = "";
      }
      if(m2.indexOf("Sample_Chat=TkiChat")!=-1){
       owner.names[id] = m2.split("Sample_Chat=TkiChat",-1)[0];
      }
      if(m2.length()<1){
       m2 = "Good bye!";
      }
      owner.lastLines[id] = m2;
      for(int b = 0 ; b < owner.maxMembers ; b++){
       owner.unsent[id][b] = true;
      }

    if(m2.equals("Good bye!")){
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
   owner.sendServers[id] = new ServerSocket(owner.port+2+id*2);
      owner.sendServers[id].setSoTimeout(10000);
   Socket sck = owner.sendServers[id].accept();

   owner.members++;
     owner.log("<"+ia.getHostAddress()+">"+id+"cl is accept..."+owner.members+"/"+owner.maxMembers);
    PrintWriter out = new PrintWriter(sck.getOutputStream(),true);
    while(true){
     try{
      sleep(15);
     }catch(InterruptedException e) {
     }
     for(int a = 0 ; a < owner.maxMembers ; a++){
      if(owner.unsent[a][id]){
       owner.unsent[a][id] = false;
       if(owner.lastLines[a].length()>0){
        if(a == id){
         if(owner.lastLines[id].indexOf("Sample_Chat=TkiChat")!=-1){
          String ser = "";
          for(int ia2=0;ia2<owner.maxMembers;ia2++){
           if(owner.slotUsed[ia2]){
            ser = ser.concat(ia2+":"+owner.names[ia2]+"Sample_Chat=NAMEDATAin");
           }
          }
          out.println(owner.members+"Sample_Chat=NAMEDATAin"+owner.maxMembers+"Sample_Chat=NAMEDATAin"+ser);
         }else{
          if(owner.lastLines[a].length()>1 && owner.lastLines[a].startsWith("＞")){
           out.println("<font color=#ee55ff>"+owner.lastLines[a].substring(2)+"</font>");
          }else{
           out.println(owner.lastLines[a]);
          }
         }
        }else{
         if(owner.lastLines[a].length()>1 && owner.lastLines[a].startsWith("＞")){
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
     owner.lastLines[id] = id+":"+owner.names[id]+"Sample_Chat=NAMEDATAout";
     for(int a = 0 ; a < owner.maxMembers ; a++){
      owner.unsent[id][a] = true;
     }
     owner.names[id] = "";
     owner.log(id+" is logoff :"+owner.members+"/"+owner.maxMembers);
     owner.slotUsed[id] = false;
   }
  }
 }
 static class Tik extends Thread{
  private final TcSv owner;
  private ServerSocket serv;
  private int counter;
  Tik(TcSv owner) {
   this.owner = owner;
   this.counter = 0;
  }
  public synchronized int freeSlot() {
   for(int i = 0; i < owner.maxMembers; i++) {
    if(!owner.slotUsed[i]) {
     return i;
    }
   }
   if(owner.slotUsed[owner.maxMembers-1]) {
    return 999;
   } else {
    return owner.maxMembers-1;
   }
  }

  public void run() {
   String m2 = "";
   try{
   InetAddress ia = InetAddress.getLocalHost();
   serv = new ServerSocket(owner.port);
   serv.setSoTimeout(180000);
   Socket sck = serv.accept();
   owner.debugLog("<"+ia.getHostAddress()+">is sk accept...");
   counter = freeSlot();

   if(counter == 999) {
     PrintWriter out = new PrintWriter(sck.getOutputStream(),true);
    owner.debugLog("over menber");
    out.println(counter+":"+"ただいま満室です。");
    try{
     sleep(15);
    }catch(InterruptedException e) {
    }
    out.close();
    sck.close();
    serv.close();
     owner.newTik = true;
     return;
   }else{
    InputStreamReader in = new InputStreamReader(sck.getInputStream());
    BufferedReader BIn = new BufferedReader(in);
    PrintWriter out = new PrintWriter(sck.getOutputStream(),true);

    m2 = BIn.readLine();
    if(m2==null){
     m2 = "";
    }
    owner.debugLog(counter+":"+m2);
    if(m2.indexOf("secand_login")!=-1){
     if(m2.equals("secand_login".concat(owner.password))){
      owner.receiveEnded[counter] = false;
      owner.slotUsed[counter] = true;
      for(int fa = 0 ; fa < owner.maxMembers ; fa++){
       owner.unsent[fa][counter] = false;
      }
      int toe = 0;
      owner.receiveServers[counter] = null;
      new Receiver(owner,counter).start();
      new Sender(owner,counter).start();
      while(owner.receiveServers[counter]==null && toe<8*10){
       try{
        sleep(100);
       }catch(InterruptedException e) {
       }
       toe++;
      }
      try{
       sleep(250);
      }catch(InterruptedException e) {
      }
      out.println(counter+":"+"tc_scses_lin"+":"+owner.members+":"+owner.maxMembers);
      m2 = "";
      sck.close();
      serv.close();
      in.close();
      BIn.close();
      out.close();
      owner.newTik = true;
      }else{
      out.println(counter+":"+"tc_fail_pass"+":"+owner.members+":"+owner.maxMembers);
      m2 = "";
      sck.close();
      serv.close();
      in.close();
      BIn.close();
      out.close();
      owner.newTik = true;
      }
    }else{
    out.println(counter+":"+"tkichat"+":"+owner.members+":"+owner.maxMembers+":"+owner.message);
    m2 = "";
    sck.close();
    serv.close();
    in.close();
    BIn.close();
    out.close();
    owner.newTik = true;
    }
    owner.debugLog(counter+":tkisv thred close");
    }
   }catch(SocketTimeoutException ste){
    try{
    if(!serv.isClosed()){
     serv.close();
     owner.newTik = true;
    }
    }catch(IOException ew){
    }
   }catch(IOException ex){
    owner.log("サーバーエラーが発生:");
    owner.newTik = true;
   }finally{
    try{
    if(serv!=null){
    owner.newTik = true;
    serv.close();
    }
    }catch(IOException et){
    }
   }
  }
 }
}

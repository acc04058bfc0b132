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
 String PaWo = "none";
 String PASSW = "none";
 String sg;
 String Msge = "TkiChatへようこそ";
 boolean dbag=false;
 boolean nvf = false;
 int PPL = 10;
 int ppl= 0;
 int poo = 3000;
 ServerSocket[] serverj = new ServerSocket[PPL];
 ServerSocket[] servers = new ServerSocket[PPL];
 String[] gs = new String[PPL];
 String[] nm = new String[PPL];
 boolean[] jer = new boolean[PPL];
 boolean[] jer2 = new boolean[PPL];
 boolean[][] flg = new boolean[PPL][PPL];
 JTextArea Txt;
 String DAT;
 String VER = " ver 0.92";

 public static void main(String[] rg) {
  new TcSv();
 }

 public TcSv() {
  Fll();
  String[] ss = DAT.split("T#C_A");
  PPL = Integer.parseInt(ss[0]);
  Msge = ss[1];
  PaWo = ss[2];
  poo = Integer.parseInt(ss[3]);
  Msge = Drg(PPL,Msge,PaWo,poo);

  if(!Msge.equals("CANCEL_SaVer_Start")){
   Fls();
   Cek();
  MySv();
  }else{
   System.exit(0);
  }
 }
 public void MySv() {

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
  for(int i=0; i<PPL; i++) {
   gs[i] = "";
   nm[i] = "";
   jer[i] = false;
   jer2[i] = false;
   for(int i2=0; i2<PPL; i2++) {
    flg[i][i2] = false;
   }
  }
  if(!PaWo.equals("none")){
   PASSW = "******";
  }

  Txx("TKICHAT"+VER.concat("\nCOPYRIGHT(C) 2005 SAMPLE AUTHOR ALL RIGHTS RESERVED").concat("\n").concat("PORT:").concat(poo+"").concat("～").concat((poo+PPL*2)+"").concat(" MENBER:").concat(PPL+"").concat(" PASS:").concat(PASSW) .concat(" SAVER STARTED"));

    new Sub(this).start();
 }
 static class Sub extends Thread {
  private final TcSv owner;
  Sub(TcSv owner) {
   this.owner = owner;
  }
  public void run() {
   new Tik(owner).start();
   while(true) {
    try{
     sleep(15);
    }catch(InterruptedException e) {
    }
    if(owner.nvf) {
     new Tik(owner).start();
     owner.nvf = false;
    }
   }
  }
 }
 public void Cek(){
  try{
   for(int i=0;i<3+PPL*2;i++){
    new ServerSocket(poo+i).close();
   }
  }catch(Exception e){
   JOptionPane.showMessageDialog(null, "ポート番号".concat(poo+"").concat("からのPORTは既に使用されています。\nPORT番号を変更してから再度起動してください。"), "", JOptionPane.WARNING_MESSAGE);
   System.exit(0);
  }
 }
 public void Txx(String m2) {
  Txt.append(m2 + "\n");
 }

 public void Fll() {
  try{
   FileReader in = new FileReader("svcof.dat");
         BufferedReader BiIn = new BufferedReader(in);
   DAT = rsa(BiIn.readLine());
   BiIn.close();
         in.close();
  }catch(IOException e){
   DAT = "5T#C_ATkiChatへようこそT#C_AnoneT#C_A3000";
  }
 }

 // unscrambles the line read from the settings file
 public String rsa(String rsa){
  int l = rsa.length();
  StringBuffer sb = new StringBuffer(rsa);
  sb.reverse();
  if(rsa.length()%2==1){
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
 public String ago(String rsa){
  StringBuffer sb = new StringBuffer(rsa);
  int l = rsa.length();
  for(int f = 0;f<l;f+=2){
   sb.deleteCharAt(f);
   sb.insert(0,rsa.charAt(f));
  }
  sb.reverse();
  return sb.toString();
 }
 public void Fls() {
  try{
   FileWriter out = new FileWriter("svcof.dat");
         PrintWriter PrOut = new PrintWriter(out);
   PrOut.println(ago(Integer.toString(PPL).concat("T#C_A").
                                   concat(sg).concat("T#C_A")
                                   .concat(PaWo).concat("T#C_A")
                                   .concat(Integer.toString(poo))
                                   ));
   PrOut.close();
         out.close();
  }catch(IOException e){
  }
 }
 public String Drg(int sis,String m2,String pa,int pt){
   sg = "CANCEL_SaVer_Start";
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
   final JLabel la4 = new JLabel(String.valueOf(PPL));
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
      PaWo = t2;
      try{
       poo = Integer.parseInt(T3.getText());
       if(poo>10000||poo<0){
        poo = 3000;
       }
      }catch(NumberFormatException NFe){
       poo=3000;
      }
      sg = t1;
      Dg.dispose();
         }
        });
   JButton B2 = new JButton("Cansel");
   B2.setToolTipText("キャンセル");
   B2.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e){
      sg = "CANCEL_SaVer_Start";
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
                     PPL = 5;
                     rsdr.setValue(5);
                     la4.setText("5");
         }
        });

  rsdr.addChangeListener(new ChangeListener(){
   public void stateChanged(ChangeEvent e){
     PPL = rsdr.getValue();
    la4.setText(String.valueOf(PPL));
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

  return sg;
 }
 public void pout(String st) {
  if(dbag) {
   Txx(st);
  }
 }
 static class Tsa extends Thread{//受信
  private final TcSv owner;
  private int id;
  public Tsa(TcSv owner,int i) {
   this.owner = owner;
   this.id = i;
  }//コンストラク
  public void run() {
   TT1();
  }
  public void TT1() {
   String m2 = "";
   owner.pout(id+"受信サーバ起動");
   try{
   InetAddress ia = InetAddress.getLocalHost();
   owner.serverj[id] = new ServerSocket(owner.poo+1+id*2);

   Socket sck = owner.serverj[id].accept();

     owner.pout("<"+ia.getHostAddress()+">"+id+"is sv accept...");
        owner.jer2[id] = true;
    InputStreamReader in = new InputStreamReader(sck.getInputStream());
    BufferedReader BIn = new BufferedReader(in);
    while(true){
     if(!owner.jer[id]){
      m2 = BIn.readLine();
      if(m2==null){
       m2 = "";
      }
      if(m2.indexOf("Sample_Chat=TkiChat")!=-1){
       owner.nm[id] = m2.split("Sample_Chat=TkiChat",-1)[0];
      }
      if(m2.length()<1){
       m2 = "Good bye!";
      }
      owner.gs[id] = m2;
      for(int b = 0 ; b < owner.PPL ; b++){
       owner.flg[id][b] = true;
      }

    if(m2.equals("Good bye!")){
     owner.jer[id] = true;
    owner.pout(id+"受信サーバー終了:");
    break;
    }
     }else{
     break;
    }
    }
    owner.serverj[id].close();
    sck.close();
   }catch(IOException ex){
    owner.pout(id+"受信サーバーエラーが発生:");
   }finally{
     owner.jer[id] = true;
    try{
    if(owner.serverj[id]!=null){
     owner.serverj[id].close();
    if(owner.servers[id]!=null){
     owner.servers[id].close();
    }
   }
   }catch(IOException et){
   }
   }
  }
 }

 static class Tsa2 extends Thread{//送信
  private final TcSv owner;
  private int id;
  public Tsa2(TcSv owner,int i) {
   this.owner = owner;
   this.id = i;
  }//コンストラク
  public void run() {
   TT2();
  }
  public void TT2() {
   owner.pout(id+"送信サーバー起動");
   try{
    InetAddress ia = InetAddress.getLocalHost();
   owner.servers[id] = new ServerSocket(owner.poo+2+id*2);
      owner.servers[id].setSoTimeout(10000);
   Socket sck = owner.servers[id].accept();

   owner.ppl++;
     owner.Txx("<"+ia.getHostAddress()+">"+id+"cl is accept..."+owner.ppl+"/"+owner.PPL);
    PrintWriter out = new PrintWriter(sck.getOutputStream(),true);
    while(true){
     try{
      sleep(15);
     }catch(InterruptedException e) {
     }
     for(int a = 0 ; a < owner.PPL ; a++){
      if(owner.flg[a][id]){
       owner.flg[a][id] = false;
       if(owner.gs[a].length()>0){
        if(a == id){
         if(owner.gs[id].indexOf("Sample_Chat=TkiChat")!=-1){
          String ser = "";
          for(int ia2=0;ia2<owner.PPL;ia2++){
           if(owner.jer2[ia2]){
            ser = ser.concat(ia2+":"+owner.nm[ia2]+"Sample_Chat=NAMEDATAin");
           }
          }
          out.println(owner.ppl+"Sample_Chat=NAMEDATAin"+owner.PPL+"Sample_Chat=NAMEDATAin"+ser);
         }else{
          if(owner.gs[a].length()>1 && owner.gs[a].startsWith("＞")){
           out.println("<font color=#ee55ff>"+owner.gs[a].substring(2)+"</font>");
          }else{
           out.println(owner.gs[a]);
          }
         }
        }else{
         if(owner.gs[a].length()>1 && owner.gs[a].startsWith("＞")){
          if(String.valueOf(id).equals(owner.gs[a].substring(1,2))){
           out.println("<font color=#ee55ff>"+" from "+owner.gs[a].substring(2)+"</font>");
         }
        }else{
         out.println(owner.gs[a]);
        }
       }
      }
     }
    }

    if(owner.jer[id]){
     owner.pout(id+"送信サーバ強制終了:");
     owner.ppl--;
        break;
    }
   }
    sck.close();
   }catch(IOException ex){
    owner.pout(id+"送信サーバーエラーが発生:");
   }finally{
   try{
    if(owner.servers[id]!=null){
     owner.servers[id].close();
  if(owner.serverj[id]!=null){
     owner.serverj[id].close();
    }
      }
     }catch(IOException et){
     }
     owner.gs[id] = id+":"+owner.nm[id]+"Sample_Chat=NAMEDATAout";
     for(int a = 0 ; a < owner.PPL ; a++){
      owner.flg[id][a] = true;
     }
     owner.nm[id] = "";
     owner.Txx(id+" is logoff :"+owner.ppl+"/"+owner.PPL);
     owner.jer2[id] = false;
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
  public synchronized int cec() {
   for(int i = 0; i < owner.PPL; i++) {
    if(!owner.jer2[i]) {
     return i;
    }
   }
   if(owner.jer2[owner.PPL-1]) {
    return 999;
   } else {
    return owner.PPL-1;
   }
  }

  public void run() {
   String m2 = "";
   try{
   InetAddress ia = InetAddress.getLocalHost();
   serv = new ServerSocket(owner.poo);
   serv.setSoTimeout(180000);
   Socket sck = serv.accept();
   owner.pout("<"+ia.getHostAddress()+">is sk accept...");
   counter = cec();

   if(counter == 999) {
     PrintWriter out = new PrintWriter(sck.getOutputStream(),true);
    owner.pout("over menber");
    out.println(counter+":"+"ただいま満室です。");
    try{
     sleep(15);
    }catch(InterruptedException e) {
    }
    out.close();
    sck.close();
    serv.close();
     owner.nvf = true;
     return;
   }else{
    InputStreamReader in = new InputStreamReader(sck.getInputStream());
    BufferedReader BIn = new BufferedReader(in);
    PrintWriter out = new PrintWriter(sck.getOutputStream(),true);

    m2 = BIn.readLine();
    if(m2==null){
     m2 = "";
    }
    owner.pout(counter+":"+m2);
    if(m2.indexOf("secand_login")!=-1){
     if(m2.equals("secand_login".concat(owner.PaWo))){
      owner.jer[counter] = false;
      owner.jer2[counter] = true;
      for(int fa = 0 ; fa < owner.PPL ; fa++){
       owner.flg[fa][counter] = false;
      }
      int toe = 0;
      owner.serverj[counter] = null;
      new Tsa(owner,counter).start();
      new Tsa2(owner,counter).start();
      while(owner.serverj[counter]==null && toe<8*10){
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
      out.println(counter+":"+"tc_scses_lin"+":"+owner.ppl+":"+owner.PPL);
      m2 = "";
      sck.close();
      serv.close();
      in.close();
      BIn.close();
      out.close();
      owner.nvf = true;
      }else{
      out.println(counter+":"+"tc_fail_pass"+":"+owner.ppl+":"+owner.PPL);
      m2 = "";
      sck.close();
      serv.close();
      in.close();
      BIn.close();
      out.close();
      owner.nvf = true;
      }
    }else{
    out.println(counter+":"+"tkichat"+":"+owner.ppl+":"+owner.PPL+":"+owner.Msge);
    m2 = "";
    sck.close();
    serv.close();
    in.close();
    BIn.close();
    out.close();
    owner.nvf = true;
    }
    owner.pout(counter+":tkisv thred close");
    }
   }catch(SocketTimeoutException ste){
    try{
    if(!serv.isClosed()){
     serv.close();
     owner.nvf = true;
    }
    }catch(IOException ew){
    }
   }catch(IOException ex){
    owner.Txx("サーバーエラーが発生:");
    owner.nvf = true;
   }finally{
    try{
    if(serv!=null){
    owner.nvf = true;
    serv.close();
    }
    }catch(IOException et){
    }
   }
  }
 }
}

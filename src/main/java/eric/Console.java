/*
 * Turns a program's standard streams into a Swing console window. Construction replaces
 * System.out, System.err and System.in with pipes. Two reader threads copy chunks from the out and
 * err pipes into a text area at insertPos. When Enter is released, the text the user typed after
 * insertPos is written to the input pipe. insertPos is the shared boundary between program output
 * and pending user input, and the clear, paste, trim and escape-clear paths each reset it. A
 * shutdown hook holds the JVM open with a warning dialog until the window is closed, coordinated
 * through the allowExit flag and a suspend/resume pair, while menus and buttons add copy, paste,
 * clear, print and case-insensitive find.
 */
package eric;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Vector;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PrintQuality;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

import sun.reflect.Reflection;

/**
 * Its constructors build the window. The Console object itself holds only the caller name that the
 * nested frame uses as its title.
 */
public class Console {


    /**
     * Name of the last non-null class found walking up the call stack when the console was built;
     * stays null if no class is found.
     */
    String Caller=null;

    /**
     * Demo: opens the console, prints a greeting to the redirected System.out, then echoes each
     * line read from the redirected System.in to System.err followed by two spaces and its length,
     * so typing "abc" shows "abc  3". The loop ends only when readLine returns null.
     */
    public static void main(String[] args) {

        
        try {
            // Must run first: it swaps System.in, out and err, so the println below goes to the
            // window and the reader below reads the console's input pipe.
            new Console();            
            System.out.println ("Hello World");
        
            BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
            
            String S;
            while ((S=br.readLine()) != null) {
                System.err.println (S + "  " + S.length());
            }
        }
        catch (IOException ie){
            ie.printStackTrace();
        }
    }

    public Console(){
        // Builds a second Console with the default buffer of 16000 characters. That instance does
        // the caller lookup and opens the window, while this one keeps a null Caller.
        new Console(16000);
    }

    /** MaxBuffer is the number of characters the console tries to retain */
    public Console(int MaxBuffer){

        int i = 0;
        Class C = null;

        //Walk up the callers; the outermost one is shown in the titlebar
        do {
            // getCallerClass(i) returns the class i frames up the stack and null past the top. The
            // loop keeps overwriting Caller and ends holding the outermost class seen.
            C = Reflection.getCallerClass (i);
            if (C != null) Caller = C.getName();
            i++;
        } while (C != null);

        // mrj.version is set only on Apple's Mac OS Java runtime. There the screen-menu-bar
        // properties are set before the frame is built, so its menu bar moves to the top of the
        // screen.
        if (System.getProperty("mrj.version") != null){
	   System.setProperty("com.apple.macos.useScreenMenuBar", "true");
           System.setProperty("apple.laf.useScreenMenuBar","true");
        }
        // The frame is not stored; the threads and shutdown hook it starts keep it reachable.
        new innerConsole (MaxBuffer);
    }

    /**
     * The console window: it owns the pipes, the text area and the search state, and listens to
     * its own keys, buttons, menu items and window events.
     */
    class innerConsole extends JFrame implements KeyListener,
                            ActionListener, WindowListener  {

        /**
         * Pipe pairs: out and err are written through the buffered streams by System.out and
         * System.err and read by ReaderThreads; the in pair is written through PWin and read as
         * System.in.
         */
        PipedInputStream piOut;
        PipedInputStream piErr;
        PipedOutputStream poOut;
        BufferedOutputStream boOut;
        BufferedOutputStream boErr;
        PipedOutputStream poErr;
        PipedInputStream piIn;
        PipedOutputStream poIn;
        boolean hooked=false;
        /**
         * Shutdown hook; windowClosing resumes it if it has suspended itself.
         */
        PauseShutdown T=null;
        PrintWriter PWin;
        /**
         * Document offset where program output is inserted and where the user's pending input
         * begins; the text from here to the end is what Enter sends.
         */
        int insertPos=0;
        /**
         * Character count to keep; trimming starts once the text exceeds it by 500 or more.
         */
        int MaxBuffer=0;
        /**
         * SearchText is the term of the last Find. lastFindPos is the offset of the last match, or
         * -1 after a miss, and Find Next and Find Prev continue from it.
         */
        String SearchText =null;
        int lastFindPos = 0;
        SimplePrintableJTextArea textArea =
            new SimplePrintableJTextArea();

        Vector<JButton> butVect = null;
        Vector<JMenuItem> menuVect = null;
        JButton SearchBut = new JButton("Find");
        JButton SearchAgainBut =
            new JButton("Find Next");
        JButton SearchAgainPrevBut =
            new JButton("Find Prev");

        JTextField SearchTF = new JTextField();
        JMenuBar menuBar = new JMenuBar();
        JMenuItem copyAction = new JMenuItem("Copy Selected");
        JMenuItem copyAllAction = new JMenuItem("Copy All");
        JMenuItem printAction = new JMenuItem("Print Selected");
        JMenuItem printAllAction = new JMenuItem("Print All");
        JMenuItem clearAction = new JMenuItem("Clear");
        JMenuItem quitAction = new JMenuItem("Quit");
        JMenuItem pasteAction = new JMenuItem("Paste Text");
        JPanel ButPanel = new JPanel();
        Font font = null;
        Font butFont = null;
        /**
         * Offset and length of the part of the current read buffer to show. ReaderThread sets them
         * per chunk and moves printStart past an ESC [ 2 J sequence.
         */
        int printStart=0;
        int printMax=0;
        /**
         * False until the user closes the window or quits; while false, the shutdown hook warns
         * and holds the JVM open.
         */
        boolean allowExit=false;

        /**
         * Called by the window close and by Quit. Resuming lets a hook that is waiting finish; any
         * exception, such as T being null, is ignored. Setting allowExit makes any later hook run
         * return at once.
         */
        public void windowClosing(WindowEvent e) {
           try {
        	   T.resume();
           } catch (Exception e1){}
           allowExit=true;
        }

        public void windowClosed(WindowEvent e) {}
        public void windowOpened(WindowEvent e) {}
        public void windowIconified(WindowEvent e) {}
        public void windowDeiconified(WindowEvent e) {}
        public void windowActivated(WindowEvent e) {}
        public void windowDeactivated(WindowEvent e) {};

        /**
         * Returns the search field text; the argument is not used.
         */
        public String getSearchText(String initialText) {
            return SearchTF.getText();
        }

        /**
         * Both constructors delegate to makeConsole; the no-argument one uses the 16000-character
         * default.
         */
        private innerConsole() {makeConsole(16000);}
        private innerConsole(int MaxBuffer) {makeConsole(MaxBuffer);}

        private void makeConsole(int MaxBuffer) {


      textArea.setSelectedTextColor(Color.blue);
//Apple reflection code
        try{
        if(System.getProperty("mrj.version")!=null){
            // Mac-only setup; any exception from it is swallowed so the console still opens.
            AppleRef.doApple(this);
         }
        }
        catch(Exception ex){} //squelch if error

//Set the window icon.  Ignore any errors in case classes
//are not loaded from the jar
			try {
			setIconImage (Toolkit.getDefaultToolkit().createImage(getClass().getResource("images/ec_ico.gif")));
			} catch (Exception e) {}


		    this.MaxBuffer = MaxBuffer;

            try {
                piOut=new PipedInputStream();
                poOut = new PipedOutputStream(piOut);
                boOut = new BufferedOutputStream(poOut);
                // Autoflush is true, so each println pushes the buffered bytes into the pipe
                // instead of waiting for the buffer to fill.
                System.setOut(new PrintStream(boOut,true));

                piErr=new PipedInputStream();
                poErr = new PipedOutputStream(piErr);
                boErr = new BufferedOutputStream(poErr);
                System.setErr(new PrintStream(boErr,true));

                poIn = new PipedOutputStream();
                // System.in now reads what PWin writes; keyReleased and Paste are the code paths
                // that write to PWin.
                piIn =new PipedInputStream(poIn);
                System.setIn(piIn);
                // PWin encodes with the platform default charset and must be flushed after each
                // write for the reading side to see the text.
                PWin = new PrintWriter(new OutputStreamWriter(poIn));

                //Set up swing objects for use
                textArea.setEditable(true);
                font = new Font("Courier",Font.PLAIN,12);
                butFont = new Font("Arial",Font.PLAIN,10);
                textArea.setFont(font);
                textArea.setRows(20);
                textArea.setColumns(80);
                // Lines wrap at any character, not only at word boundaries.
                textArea.setLineWrap(true);
                textArea.setWrapStyleWord(false);
                butVect = new Vector<JButton>();
                menuVect = new Vector<JMenuItem>();
                butVect.add(SearchBut);
                butVect.add(SearchAgainBut);
                butVect.add(SearchAgainPrevBut);

                JButton B = null;

                Insets butInset = new Insets(1,1,1,1);
                Iterator<JButton> itr = butVect.iterator();
                while (itr.hasNext()){
                    B = itr.next();
                    B.addActionListener(this);
                    B.setFont(butFont);
                    B.setMargin(butInset);
                }

                JPanel BelowRows = new JPanel();
                BelowRows.setLayout(new BorderLayout());
                JPanel ButPanel2 = new JPanel();
                JPanel SearchPanel = new JPanel();
                // GridLayout with no arguments puts the three buttons and the field in one row of
                // equal cells.
                SearchPanel.setLayout(new GridLayout());


                ButPanel2.setLayout(new GridLayout());

                JLabel titleLabel = new JLabel
				("Welcome to Jane Q. Doe\'s interactive console for NetBeans - Version 3.1");
                ButPanel.add(titleLabel,"North");

                SearchPanel.add(SearchBut);
                SearchPanel.add(SearchAgainBut);
                SearchPanel.add(SearchAgainPrevBut);
                SearchPanel.add(SearchTF);
                SearchTF.setColumns(75);
                SearchTF.setToolTipText("Enter search text here");
                SearchTF.setBackground(new Color(255,255,221));
                SearchTF.setBorder(
                    javax.swing.BorderFactory.
                        createMatteBorder(
                        2,2,3,2,Color.LIGHT_GRAY));
                // Any edit to the search field clears SearchText and disables Find Next and Find
                // Prev until Find is pressed again.
                SearchTF.getDocument().addDocumentListener(new STFdocListener());

                //Disable the find next/prev buttons until a search has been done
                SearchAgainBut.setEnabled(false);
                SearchAgainPrevBut.setEnabled(false);

                BelowRows.add(SearchPanel,"South");
                getContentPane().add(BelowRows,"South");
                getContentPane().add(ButPanel,"North");
                getContentPane().add(new JScrollPane(textArea),"Center");
                // Width is 80 columns of the text area's font; height is fixed at 400 pixels.
                setSize(textArea.getColumnWidth()*80,400);

                // Closing the window exits the JVM. The WindowListener runs first and sets
                // allowExit, so the shutdown hook does not warn.
                setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

                // Key events drive input: keyPressed keeps the caret at the end and keyReleased
                // sends the line on Enter.
                textArea.addKeyListener(this);

                setDefaultLookAndFeelDecorated(true);

                setJMenuBar(menuBar);

                JMenu fileMenu = new JMenu ("File");
                JMenu editMenu = new JMenu ("Edit");

                menuBar.add(fileMenu);
                menuBar.add(editMenu);
                setTitle(Console.this.Caller);


                //Add menus to a vector for assignment of an action listener
                editMenu.add(copyAction); menuVect.add(copyAction);
                editMenu.add(copyAllAction); menuVect.add(copyAllAction);
                editMenu.add(pasteAction); menuVect.add(pasteAction);
                editMenu.add(clearAction); menuVect.add(clearAction);
                fileMenu.add(printAction); menuVect.add(printAction);
                fileMenu.add(printAllAction); menuVect.add(printAllAction);
                fileMenu.add(quitAction); menuVect.add(quitAction);
                Font MenuFont = new Font("Arial", Font.PLAIN, 12);
                menuBar.setFont(MenuFont);
                editMenu.setFont(MenuFont);
                fileMenu.setFont(MenuFont);

                JMenuItem J = null;
                Iterator<JMenuItem> itmenu = menuVect.iterator();

                while (itmenu.hasNext()){
                    J = itmenu.next();
                    J.addActionListener(this);
                    J.setFont(MenuFont);
                }

                setVisible(true);

                // One reader per output pipe; the true flag marks the stderr reader, which turns
                // the text red.
                new ReaderThread(piOut,this,false).start();
                new ReaderThread(piErr,this,true).start();
		        //avoid abrupt termination
				T=new PauseShutdown();
				T.setDaemon(true);
				T.setMyframe(this);
                Runtime.getRuntime().addShutdownHook(T);


            } catch(Exception e) {
                System.err.println
				("Failed to create console\nExiting...");
                // allowExit is set before exiting, so the shutdown hook, if already registered,
                // does not warn and suspend.
                allowExit=true;
                System.exit(0);
            }
			addWindowListener (this);
            synchronized (this){
                // Input starts after whatever output the readers have inserted so far.
                insertPos=textArea.getDocument().getLength();
                textArea.setCaretPosition(insertPos);
            }
        }

        public void keyPressed(KeyEvent e){
            //Prevent user from moving back in the text buffer
            synchronized(this){
                // Flushing System.out first pushes pending program output into the pipe. Moving
                // the caret to the end then makes each key land after insertPos.
                System.out.flush();
                textArea.setCaretPosition(
                    textArea.getDocument().getLength());
            }
        }
        public void keyReleased(KeyEvent e){
            int docEnd=0;
            int len=0;
            // Handled on release, after the newline is in the document, so the sent text ends with
            // it. With insertPos 10, typing "hi" and Enter gives docEnd 13 and len 3, and "hi\n"
            // is sent.
            if (e.getKeyCode()==KeyEvent.VK_ENTER) {
                synchronized (this) {
                    docEnd = textArea.getDocument().getLength();
                    len = docEnd - insertPos;
                    String InputText=null;
                    try {
                        // If the user has deleted back past insertPos, len is negative and getText
                        // throws. In that case the stack trace goes to the redirected System.err
                        // and nothing is sent.
                        InputText=textArea.getText(insertPos,len);
                    }
                    catch (BadLocationException be) {
                        be.printStackTrace();
                    }

                    // Moving insertPos past the sent text keeps it from being sent again.
                    // It moves before the send, so the program's answer comes after the text.
                    insertPos=docEnd;
                    if (InputText != null) {
                        PWin.print(InputText);
                        PWin.flush();
                    }
                    textArea.setCaretPosition(
                        textArea.getDocument().getLength());
                }
            }
        }

        public void keyTyped(KeyEvent e){}

        /** Reset the background on the search text field to its normal pale yellow */
        public void resetTF() {
            SearchTF.setBackground(new Color(255,255,221));
        }

        public void actionPerformed (ActionEvent ev) {

            // Pasted text is appended and sent to input at once, without Enter. insertPos moves
            // past it so Enter will not send it again; that also moves past anything typed earlier
            // but not yet sent.
            if (ev.getSource() == pasteAction) {
                Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
                try {
                    if (t != null && t.isDataFlavorSupported(DataFlavor.stringFlavor)){
                        String text = (String) t.getTransferData(DataFlavor.stringFlavor);
                        textArea.append(text);
                        textArea.setCaretPosition(textArea.getDocument().getLength());
                        insertPos = textArea.getDocument().getLength();

                        //Send the pasted text to the program's input
                        PWin.print(text);
                        PWin.flush();
                    }
                } catch (UnsupportedFlavorException e1){}

                catch (IOException e2){}
            }
            if (ev.getSource() == copyAction) {
                String s = textArea.getSelectedText();
                // An empty or missing selection shows an error dialog and returns without touching
                // the clipboard.
                if (s == null || s.length() <1){
                    JOptionPane.showMessageDialog(this,
                        "No text was selected","Java Console Message",
                        JOptionPane.ERROR_MESSAGE);
                        return;
                }
                StringSelection ss = new StringSelection(s);
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss,null);
            }
            if (ev.getSource() == copyAllAction) {
                // Copies the whole document, program output and typed input together.
                String s = textArea.getText();
                StringSelection ss = new StringSelection(s);
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss,null);
            }
            if (ev.getSource() == printAllAction) {
                // Print errors are ignored.
                try {textArea.printWithDialog();} catch (Exception e){}
            }
            // allowExit must be set before System.exit, or the shutdown hook would warn and
            // suspend. windowClosing sets it and resumes a hook that already waits.
            if (ev.getSource() == quitAction) {
                windowClosing(null);
                dispose();
                System.exit(0);
            }
            if (ev.getSource() == printAction) {
                try{
                    String S = textArea.getSelectedText();
                    if (S == null || S.length() <1){
                        JOptionPane.showMessageDialog(this,
                            "No text was selected","Java Console Message",
                            JOptionPane.ERROR_MESSAGE);
                    return;
                    }

                    // The selection is placed in a temporary area with the same font, so only the
                    // selection is paginated and printed.
                    SimplePrintableJTextArea tatemp = new SimplePrintableJTextArea();
                    tatemp.setFont(font);
                    tatemp.setText(S);
                    tatemp.printWithDialog();
                } catch (Exception e){}
            }
            if (ev.getSource() == clearAction) {
                // Clears all text, including unsent input, and resets insertPos so new output
                // starts at offset 0.
                textArea.setText("");
                textArea.setCaretPosition(0);
                insertPos=0;
            }
            if (ev.getSource() == SearchBut){
                String ST = getSearchText(SearchText);

                // A non-empty field replaces SearchText; an empty field leaves SearchText as it
                // is.
                if (ST != null && ST.length()> 0){
                    SearchText=ST;

                }
                // With no term, the field is flagged bright yellow and focused, and a one-shot
                // timer restores its colour.
                if (SearchText == null || SearchText.length() <=0) {
                    JOptionPane.showMessageDialog(this,"There is no current search text.\nPlease enter text in the seach box.");
                    SearchTF.requestFocus();

                    SearchTF.setBackground(Color.YELLOW);
                    Action blinkTF = new AbstractAction() {
                        public void actionPerformed(ActionEvent e) {
                            resetTF();
                        }
                    };
                    // The timer fires once, after 3000 ms, and restores the pale yellow.
                    Timer tim = new Timer(3000,blinkTF);
                    tim.setRepeats(false);
                    tim.start();
                    return;
                }

                //If cursor is at end of text area, search the whole area
                int searchStart = (textArea.getCaretPosition() == textArea.getDocument().getLength() ? 0 : textArea.getCaretPosition());
                try {
                    lastFindPos = textArea.getDocument().getText(0,textArea.getDocument().getLength()).toLowerCase().indexOf(SearchText.toLowerCase(), searchStart);
                }
                catch (BadLocationException ble) {
                    ble.printStackTrace();
                }
                //If found, select the matching text
                if (lastFindPos > -1) {
                    textArea.setCaretPosition(lastFindPos);
                    textArea.setSelectionStart(lastFindPos);
                    textArea.setSelectionEnd(lastFindPos + SearchText.length());
                    // Next and Prev depend on SearchText and lastFindPos being set by a successful
                    // Find.
                    SearchAgainBut.setEnabled(true);  //Now enable these 2 buttons for find next and prev
                    SearchAgainPrevBut.setEnabled(true);  //from current position
                }
                else {
                    JOptionPane.showMessageDialog(this, SearchText + "\n not found.");
                }
            }

            if (ev.getSource() == SearchAgainBut){
                if (SearchText == null || SearchText.length() ==0) {
                    JOptionPane.showMessageDialog(this, "There is no current search text.");
                    return;
                }

                //Restart from top if start is at the end of the document text
                if ((lastFindPos < 0) ||
                        (lastFindPos + SearchText.length()> textArea.getDocument().getLength() -1)) {
                    // Restart rule example: document length 50, term length 3, last match at 47;
                    // 47 + 3 = 50 is greater than 49, so the search restarts.
                    JOptionPane.showMessageDialog(this, "Restarting search from the top");
                    // The search below starts SearchText.length() past lastFindPos, so at 0.
                    lastFindPos=-SearchText.length();
                }
                 //start searching from end of last found text
                 try {
                    // Starting one term length past the last match skips that match, so
                    // overlapping matches are not found: "aa" in "aaaa" found at 0 is next found
                    // at 2.
                    lastFindPos = textArea.getDocument().getText(0,textArea.getDocument().getLength()).toLowerCase().indexOf(SearchText.toLowerCase(), lastFindPos + SearchText.length());
                 }
                 catch (BadLocationException ble) {
                    ble.printStackTrace();
                 }
                 if (lastFindPos > -1) {
                    textArea.setCaretPosition(lastFindPos);
                    textArea.setSelectionStart(lastFindPos);
                    textArea.setSelectionEnd(lastFindPos + SearchText.length());
                 }
                 else {
                    JOptionPane.showMessageDialog(this, SearchText + "\n not found.");
                 }
             }

             if (ev.getSource() == SearchAgainPrevBut){
                 if (SearchText == null || SearchText.length() ==0) {
                    JOptionPane.showMessageDialog(this, "There is no current search text.");
                    return;
                 }
                //restart from bottom if there is no room for the search text before the last match
                if ( (lastFindPos < 0) || (lastFindPos < SearchText.length()) ) {
                    JOptionPane.showMessageDialog(this, "Restarting search from the bottom");
                    // Setting lastFindPos to the document length makes the next lookup cover the
                    // whole text.
                    lastFindPos=textArea.getDocument().getLength();
                }

                //start searching from beginning of last found text
                 try {
                    // lastIndexOf over the text before the last match. With lastFindPos 20,
                    // offsets 0 to 19 are searched.
                    lastFindPos = textArea.getDocument().getText(0,lastFindPos).toLowerCase().lastIndexOf(SearchText.toLowerCase());
                 }
                 catch (BadLocationException ble) {
                    ble.printStackTrace();
                 }
                 //If found, select the matching text
                 if (lastFindPos > -1) {
                    textArea.setCaretPosition(lastFindPos);
                    textArea.setSelectionStart(lastFindPos);
                    textArea.setSelectionEnd(lastFindPos + SearchText.length());
                 }
                 else {
                    JOptionPane.showMessageDialog(this, SearchText + " not found.");
                 }
              }
        }

        /**
         * One thread per pipe, reading up to 1024 bytes at a time. It stops at end of stream (-1)
         * or when interrupted.
         */
        class ReaderThread extends Thread {
            PipedInputStream pi;
            innerConsole C;
            /**
             * True for the reader of the stderr pipe.
             */
            boolean errorThread;
            Color Red;

            ReaderThread(PipedInputStream pi,innerConsole C,boolean errorThread) {
                this.pi=pi;
                this.C=C;
                this.errorThread=errorThread;
            }

            public void run() {
                // A write longer than 1024 bytes is shown as several separate inserts.
                byte[] buf=new byte[1024];
                try {
                    while(true) {

                    	int len;
                    	try {
                    	    len=pi.read(buf);
                    	} catch (IOException e) {
                    	    // The thread that last wrote has ended. The read is tried again
                    	    // after 100 ms, so output from a later thread still shows.
                    	    Thread.sleep(100);
                    	    continue;
                    	}
                    	// -1 means the writing side was closed; the thread then ends.
                    	if(len==-1){
                   			break;
                    	}
                    	// The two readers share printStart, printMax and insertPos, so one chunk
                    	// is shown at a time.
                    	synchronized (ReaderThread.class) {

                    	printStart=0;
                    	printMax=len;
                    	//An ESC [ 2 J sequence clears the console
                    	for (int i=0;i<len;i++){
                			// The escape sequence must lie within one read to be seen. Each match
                			// clears the area and makes the shown part start after the sequence,
                			// dropping earlier bytes of the chunk. Example: bytes a b ESC [ 2 J x
                			// y z newline give i 6 after the J, printStart 6 and printMax 4, so
                			// only "xyz\n" is shown.
                			if (buf[i]==27){
                    			i++;
                    			if (i<len && buf[i] == '['){
                        			i++;
                        			if (i<len && buf[i] == '2'){
                                		i++;
                                		if (i<len && buf[i] == 'J'){
                                    		i++;
     				                    	textArea.setText("");
   				        			        textArea.setCaretPosition(0);
				                            printStart=i;
				                            printMax=len-i;
                            				insertPos = 0;
										}
								    }
								}
							}
						}

    	                // new String decodes the bytes with the platform default charset.
    	                textArea.insert(new String(buf,printStart,printMax),insertPos);
        	            if (errorThread) {
                    	    // A JTextArea has a single foreground colour, so after any stderr
                    	    // output all of the text is drawn red.
                    	    textArea.setForeground(Color.RED);
                    	}

                    	// Advancing insertPos keeps the next chunk after this one and the user's
                    	// input after both.
                    	insertPos+=printMax;

						textArea.setCaretPosition (textArea.getDocument().getLength());

                    	//Now check how the text buffering is going
                    	int tlen=textArea.getDocument().getLength();
                    	int maxExcess=500;
                    	int excess=tlen-MaxBuffer;
                    	// Trims only when the text is 500 or more characters over MaxBuffer. With
                    	// MaxBuffer 16000 and 16620 characters, excess is 620 and text up to the
                    	// first newline at or after offset 620 is removed; with no such newline
                    	// indexOf gives -1 and max keeps 620.
                    	if(excess >= maxExcess){
                        	int delrange;
                        	try {
                            	//Ensure we limit the deletion to a whole line
                            	delrange=Math.max(excess,textArea.getDocument().getText(0,tlen).indexOf('\n',excess));
                        	} catch (Exception te) {delrange=excess;}

                        //drop the oldest text
                            textArea.replaceRange("",0,delrange);
                            textArea.setCaretPosition(textArea.getDocument().getLength());

                            // After a trim insertPos is the document end, so input typed but not
                            // yet sent is treated as output and not sent.
                            insertPos=textArea.getDocument().getLength();
                        }
                    	}
                }
            }
            catch (InterruptedException e) {}
        }
    }

    /**
     * JTextArea that prints its own text, one document line per row, through the Printable
     * interface.
     */
    public class SimplePrintableJTextArea extends JTextArea implements Printable {

        /**
         * Job name for the printing system, built from the user.name property.
         */
        private String jobName =
            "Print Job for " + System.getProperty("user.name");
        public SimplePrintableJTextArea() {super();}
        public SimplePrintableJTextArea(String str) {
            super(str);
        }
        /**
         * Makes the protected JTextArea method public, so makeConsole can size the frame by column
         * width.
         */
        public int getColumnWidth() {
            return super.getColumnWidth();
        }
        /**
         * 72 points per inch, so each 0.5-inch margin is 36 points.
         */
        int inchesToPoints(double inches) {return (int) (inches * 72.0);}

        // Page margins
        int left_margin = inchesToPoints(0.5);
        int right_margin = inchesToPoints(0.5);
        int top_margin =  inchesToPoints(0.5);
        int bottom_margin = inchesToPoints(0.5);


        /**
         * Shows the platform print dialog, and printing runs only if the user confirms. The
         * attribute set is passed to print, not to the dialog.
         */
        public void printWithDialog() {
            PrinterJob printJob = PrinterJob.getPrinterJob();
            printJob.setPrintable(this);
            printJob.setJobName(jobName);

            HashPrintRequestAttributeSet attrs =
                new HashPrintRequestAttributeSet();
            attrs.add(OrientationRequested.PORTRAIT);
            attrs.add(Chromaticity.COLOR);
            attrs.add(Chromaticity.MONOCHROME);
            attrs.add(PrintQuality.NORMAL);
            attrs.add(PrintQuality.DRAFT);
            attrs.add(PrintQuality.HIGH);
            // Printable area starts 0.25 inch from the left and top and is 8 by 10.5 inches.
            attrs.add(new MediaPrintableArea(0.25f, 0.25f, 8.0f, 10.5f,
                MediaPrintableArea.INCH));
            boolean ok = printJob.printDialog();
            if (ok) {
                try {
                    // Print errors are written to System.err, which is the console window while it
                    // is active.
                    printJob.print(attrs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Print one page of the JTextArea text to the specified Graphics
        // object.  The print manager calls this method once per page;
        // pageIndex specifies which page to print and pageFormat specifies
        // the size of the page.
        public int print(Graphics graphics, PageFormat pageFormat,
            int pageIndex) throws PrinterException {
            Graphics2D g2 = (Graphics2D) graphics;
            // Printing uses a 9-point version of the area's font, whatever size is on screen.
            g2.setFont(getFont().deriveFont(9.0f));

            int bodyheight = (int) pageFormat.getImageableHeight();
            int bodywidth = (int) pageFormat.getImageableWidth();
            // Line step is the font height minus half its leading.
            int lineheight = g2.getFontMetrics().getHeight() -
                g2.getFontMetrics().getLeading() / 2;
            // Figure out how many lines will fit on a page
            int lines_per_page = ((bodyheight - top_margin - bottom_margin) /
                lineheight);
            // Use lines_per_page, lineheight, etc. to figure which lines
            // of the text to draw
            int start_line = lines_per_page * pageIndex;
            if (start_line >= getLineCount()) {
                return NO_SUCH_PAGE;
            }
            int page_count = getLineCount() / lines_per_page + 1;
            int end_line = start_line + lines_per_page;
            // drawString positions text by its baseline, so the first baseline sits top_margin
            // below the imageable origin.
            int linepos = top_margin;
            int totallines = getLineCount();
            g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
            // On the last page end_line can pass the line count. getLineStartOffset then throws,
            // and those lines are skipped while linepos still advances.
            for (int line = start_line; line < end_line; line++) {
                String linetext;
                try {
                    // Line offsets follow newline-separated document lines, not wrapped rows, so a
                    // line longer than the page is drawn as one row.
                    linetext = getText(getLineStartOffset(line), getLineEndOffset(line) -
                        getLineStartOffset(line));
                    g2.drawString(linetext, left_margin, linepos);
                } // end try
                catch (BadLocationException e) {
                }
                linepos = linepos + lineheight;
                // Stops early once the next baseline would pass the bottom margin.
                if (linepos > (bodyheight - bottom_margin)) break;
            } // end for
            return PAGE_EXISTS;
        }
    }

    /**
     * Shutdown hook that holds up the JVM's exit while allowExit is false.
     */
    class PauseShutdown extends Thread {
    	private JFrame myframe=null;
    	public void setMyframe (JFrame F){
				myframe=F;
    	}

        public void run(){


    		// Shows the warning on the event thread, then suspends this hook thread. The JVM waits
    		// for its hooks to finish, so the process stays up until windowClosing resumes the
    		// hook.
    		if(!allowExit){
                SwingUtilities.invokeLater(new Runnable ()
                    { public void run(){
           					allowExit=true;
                            JOptionPane.showMessageDialog(myframe,
							"Your program wants to exit. Close the console window to end the program.",
					 	    "Console Closing Warning",
							JOptionPane.WARNING_MESSAGE);
				         }
                     });
					try {
        				suspend();
					}catch (Exception e) {}
			}
    	}
    }
    /**
     * Search field listener: any insert or removal invalidates the current term.
     */
    class  STFdocListener implements DocumentListener {
      public void  insertUpdate( DocumentEvent e )
      {
              SearchText = null;
              SearchAgainBut.setEnabled(false);  //Disable these 2 buttons unless we
              SearchAgainPrevBut.setEnabled(false);  //have done a search from the Search button.
      }

      public void  removeUpdate( DocumentEvent e )
      {
              //The search text changed, so a new search is needed
              SearchText=null;
              SearchAgainBut.setEnabled(false);
              SearchAgainPrevBut.setEnabled(false);
      }

      /**
       * Attribute changes do not alter the term.
       */
      public void  changedUpdate( DocumentEvent e ) {}

            /**
             * Not called by the listener methods, and its body is empty.
             */
            public void updateLog (DocumentEvent e, String action)
            {
            }
    }
    } //eoinnerConsole

}

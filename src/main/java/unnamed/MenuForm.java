package unnamed;

import com.projectgoth.Roshan.Main;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuForm 
{

  // Constants  
  private final int gradientEndR = 188;
  private final int gradientEndG = 212;
  private final int gradientEndB = 246;
     
  // Static member data -- layout sizes shared by all forms
  public static int contentTop = 0;
  public static int buttonHeight = 0;
  public static int spacerHeight = 3;
  public static int labelHeight = 0;
  public static int fieldHeight = 0;
  public static int rowHeight = 0;
  public static int margin = 4;
    
  // Member data -- the menu items
  // Item types: 0 text box, 1 password box, 2 label, 4 spacer, 5 button, 6 option row
  private int textWidth = ChatCanvas.screenWidth - 6;
  private int fieldWidth = textWidth - 20;
  private Vector items = new Vector();
  private int selectedIndex = 0;
  private int scrollIndex = 0;
  private int lastVisibleIndex = 0;
  private int anchorBottom = 0;  
  public String title;
  public int formType;
  
  // Constructor
  public MenuForm(String title, int formType, String collectedInfo)
  {
    this.title = title;
    this.formType = formType;
    
    // Set the heights for the different fields/panels.
    fieldHeight = ChatCanvas.measureGraphics.getFont().getHeight() + 2;
    rowHeight = fieldHeight;
    labelHeight = fieldHeight;

    // Store the content top value (default setting for all forms)
    MenuForm.contentTop = fieldHeight;
      
    // Set the default button height. The button width is calculated using the text
    // metrics of the button title.
    buttonHeight = ChatCanvas.measureGraphics.getFont().getHeight() + 4;

    // Set the form specific parameters
    switch (this.formType)
    {
      // Form - About
      case 1:
      {
        addWrappedText("Ver: " + Main.version);
        addWrappedText("Web: www.chatservice.example");
        addWrappedText("Wap: wap.chatservice.example");
        items.addElement(new MenuItem(false, null, 4, null));
        addWrappedText("Hak cipta 2006 Acme Studio. Versi ini diterjemahkan oleh Lingua Crew. ( translator.example)...."); 
        break;
      }
      // Form - Contact type selection
      case 3:
      {
        addWrappedText("Tipe Kontak:");
        items.addElement(new MenuItem(false, null, 5, "mig33"));
        items.addElement(new MenuItem(false, null, 4, null));
        items.addElement(new MenuItem(false, null, 5, "Nomor HP"));
        items.addElement(new MenuItem(false, null, 4, null));
        items.addElement(new MenuItem(false, null, 5, "MSN"));
        items.addElement(new MenuItem(false, null, 4, null));
        items.addElement(new MenuItem(false, null, 5, "Yahoo!"));
        items.addElement(new MenuItem(false, null, 4, null));
        items.addElement(new MenuItem(false, null, 5, "Google Talk"));
        items.addElement(new MenuItem(false, null, 4, null));
        items.addElement(new MenuItem(false, null, 5, "AIM"));
        break;
      }
      // Form - Contact username with share mobile option
      case 4:
      {
        addInputField("Username mig33", collectedInfo);
                    	
        addWrappedOptionText("Share nomor hpku", false, "Share Mobile");
        
        items.addElement(new MenuItem(false, null, 4, null));
        
        items.addElement(new MenuItem(false, null, 5, "Lanjut"));
        
        break;
      }
      // Form Request Authorization
      case 8:
      {
        addWrappedText(collectedInfo + " telah menambahkan kamu ke daftar kontaknya.");
        
        // Empty line
        items.addElement(new MenuItem(false, null, 4, null));
        
        items.addElement(new MenuItem(false, null, 5, "Ijinkan"));
     
        // Empty line
        items.addElement(new MenuItem(false, null, 4, null));
        
        items.addElement(new MenuItem(false, null, 5, "Tolak"));
        
        // Empty line
        items.addElement(new MenuItem(false, null, 4, null));
        
        items.addElement(new MenuItem(false, collectedInfo, 5, "Tampilkan User"));
        
        // Empty line
        items.addElement(new MenuItem(false, null, 4, null));

        // Check state -- add to contact list
        addWrappedOptionText("Tambah " + collectedInfo + " ke kontak listku", true, "Tambah ke Daftar Kontak");
        
        // Check state -- share phone number
        addWrappedOptionText("Share nomor HPku dengan " + collectedInfo, false, "Share Mobile");
        
        break;
      }
      // Form - Profile
      case 9:
      {
        // Add fields
        addInputField("Tampilan Nama", null);
        addInputField("Username mig33", null);
        addInputField("Nomor HP", null);
        addInputField("MSN Username", null);
        addInputField("Yahoo! ID", null);
        addInputField("Gtalk Username", null);
        addInputField("AIM Username", null);
        
        // Add buttons
        items.addElement(new MenuItem(false, null, 5, "Perbaharui"));
        
        break;
      }

      // Form - Create Room
      case 11:
      {
        addInputField("Nama room baru", null);
        items.addElement(new MenuItem(false, null, 5, "Buat"));
        items.addElement(new MenuItem(false, null, 5, "Help?"));
        break;
      }

      // Form - Invite
      case 23:
      {
        addWrappedText("Ajak temen kamu untuk bergabung. Dapatkan bonus kredit setelah mereka mengaktifkan keanggotaannya.");
        
        items.addElement(new MenuItem(false, null, 4, null));
        
        addInputField("Nomor HP", null);
        addInputField("Nama kamu", Defaults.names[0]);
        
        // Invite button
        items.addElement(new MenuItem(false, null, 5, "Ajak Teman"));
        
        break;
      }
      // Form - Login
      case 15:
      {
        // Add fields
        addInputField("Username", null);
        items.addElement(new MenuItem(false, null, 2, "Password"));
        items.addElement(new MenuItem(false, null, 1, "Password"));
        
        // Save password checkbox
        addWrappedOptionText("Simpan Password", ChatCanvas.readSetting(1) == 1, "Simpan Password");
        
        // Sign in as invisible checkbox
        addWrappedOptionText("Sign in as Invisible", ChatCanvas.readSetting(13) == 1, "Sign in as Invisible");
        
        // Add spacer
        items.addElement(new MenuItem(false, null, 4, null));
        
        // Login Button
        items.addElement(new MenuItem(false, null, 5, "Login"));

        items.addElement(new MenuItem(false, null, 4, null));
        
        // Register button
        items.addElement(new MenuItem(false, null, 5, "Daftar"));

        items.addElement(new MenuItem(false, null, 4, null));
        
        // Forgot button
        items.addElement(new MenuItem(false, null, 5, "Lupa Detail"));

        items.addElement(new MenuItem(false, null, 4, null));
        
        // Connection type button
        items.addElement(new MenuItem(false, null, 5, "Tipe Koneksi"));
        
        // Add spacer
        items.addElement(new MenuItem(false, null, 4, null));
        
        // Networks to connect to
        addWrappedText("Sambung ke:");
        addWrappedOptionText("MSN", ChatCanvas.readSetting(4) == 1, "MSN");
        addWrappedOptionText("Yahoo!", ChatCanvas.readSetting(5) == 1, "Yahoo!");
        addWrappedOptionText("Google Talk", ChatCanvas.readSetting(3) == 1, "Google Talk");
        addWrappedOptionText("AIM", ChatCanvas.readSetting(7) == 1, "AIM");
        
        // Blank line
        items.addElement(new MenuItem(false, null, 4, null));
        
        // Contact list options section
        items.addElement(new MenuItem(false, null, 4, null));
        addWrappedOptionText("Tampilkan kontak offline", ChatCanvas.readSetting(6) == 1, "Tampilkan kontak offline");
        
        break;
      }
      // Form - Call
      case 17:
      {
        addInputField("Nomor Tujuan", null);
        addInputField("Nomor Asal", null);
        items.addElement(new MenuItem(false, null, 5, "Panggil Sekarang"));
        items.addElement(new MenuItem(false, null, 5, "Help?"));
        
        break;
      }
      // Form - IM account username and password
      case 22:
      {
        items.addElement(new MenuItem(false, null, 2, "Username"));
        // This assumes collectedInfo is non-null for this form, since equals is called on it.
        if (collectedInfo.equals("MSN"))
          addWrappedText("(mis. user@mail.com)");
        items.addElement(new MenuItem(false, null, 0, "Username"));
        items.addElement(new MenuItem(false, null, 4, null));
        items.addElement(new MenuItem(false, null, 2, "Password"));
        items.addElement(new MenuItem(false, null, 1, "Password"));
        items.addElement(new MenuItem(false, null, 4, null));
        items.addElement(new MenuItem(false, null, 5, "Simpan"));
        
        break;
      }
      // Form - Server Settings
      case 13:
      {

        addInputField("Server", ServerConfig.host);
        addInputField("Port", ServerConfig.port);
        items.addElement(new MenuItem(false, null, 4, null));
        items.addElement(new MenuItem(false, null, 5, "Sambung"));
          
        break;
      }
      // Forms showing multi-line text
      case 12:
      case 18:
      case 35:
      case 36:
      {
        // Wrap the help text
        int index = 0;
        // Each newline-terminated line is wrapped on its own, and an empty line becomes a spacer.
        // A trailing newline ends the loop with no extra item, and an empty string adds nothing.
        while(index < collectedInfo.length())
        {
          // Copy up to the next new line character
          int newlineIndex = collectedInfo.indexOf("\n", index);
          if(newlineIndex == -1)
          {
            // Last part of the text to be wrapped
            addWrappedText(collectedInfo.substring(index, collectedInfo.length()));
            break;
          }
          else
          {
            // Wrap the text for the current line of text
            if (newlineIndex > index)
              addWrappedText(collectedInfo.substring(index, newlineIndex));
            else
              items.addElement(new MenuItem(false, null, 4, null));
          }
          
          // Increment the index by the new line index plus 1 character
          index = newlineIndex + 1;
        }
        break;
      }
      // Form - ForgotPassword
      case 14:
      {
        addWrappedText("Username dan password kamu akan di kirim lewat SMS ke HP kamu.");
        
        items.addElement(new MenuItem(false, null, 4, null));
        
        addInputField("Nomor HP", ChatCanvas.myNumber); 
        
        items.addElement(new MenuItem(false, null, 5, "Lanjut"));

        break;
      }  
      // Form - Registration
      case 30:
      {
        // Add the username and password fields
        addInputField("Username", null);
        addInputField("Password", null);
        
        // Add the phone number field with hint
        items.addElement(new MenuItem(false, null, 2, "Nomor HP"));
        items.addElement(new MenuItem(false, null, 2, "(Inc. Kode Negara)"));
        items.addElement(new MenuItem(false, null, 0, "Nomor HP"));
        
        // Spacer before terms and conditions
        items.addElement(new MenuItem(false, null, 4, null));
        
        // Add the checkbox for the terms and conditions
        addWrappedOptionText("I agree to the terms and conditions (see www.chatservice.example)", true, "TC");
        
        // Spacer
        items.addElement(new MenuItem(false, null, 4, null));
        
        // Register button
        items.addElement(new MenuItem(false, null, 5, "Submit"));
        
        // Help button
        items.addElement(new MenuItem(false, null, 5, "Help?"));
        
        break;
      }     
      // Form - Search
      case 34:
      {
        // Room name field is not empty when the form is first loaded
        addInputField("Nama Room", collectedInfo);
        
        // Search button 
        items.addElement(new MenuItem(false, null, 5, "Cari"));
        
        // Help button
        items.addElement(new MenuItem(false, null, 5, "Help?"));
        
        break;
      }
      // Form - Register for number confirmation
      case 40:
      {
        addWrappedText("Ini adalah no HP kamu. Silahkan ulang jika salah.");
        
        items.addElement(new MenuItem(false, null, 4, null));
        
        addInputField("Nomor HP", ChatCanvas.myNumber); 
        
        items.addElement(new MenuItem(false, null, 5, "Lanjut"));
        
        break;
      }
      // Form - Confirmation
      case 41:
      {
        addWrappedText("Masukan aktivasi kode untuk bisa menelpon, kirim SMS dan menerima kredit gratis!");
        
        items.addElement(new MenuItem(false, null, 4, null));
        
        // Confirm code button
        items.addElement(new MenuItem(false, null, 5, "Masukan Kode"));
        
        items.addElement(new MenuItem(false, null, 4, null));
        
        // Resend confirmation code
        items.addElement(new MenuItem(false, null, 5, "Kirim ulang Kode"));
        
        items.addElement(new MenuItem(false, null, 4, null));
        
        // Later button
        items.addElement(new MenuItem(false, null, 5, "Ingatkan nanti"));
        
        break;
      }
      // Form - Connection type selection
      case 42:
      {     
        addWrappedText("Silahkan pilih tipe koneksi kamu, Jika kamu ngga yakin, coba TCP terlebih dahulu.");
        
        items.addElement(new MenuItem(false, null, 5, "TCP"));

        items.addElement(new MenuItem(false, null, 4, null));
        items.addElement(new MenuItem(false, null, 5, "HTTP"));
        
        items.addElement(new MenuItem(false, null, 4, null));
        items.addElement(new MenuItem(false, null, 5, "Manual"));

        break;
      }

      // Form - First use
      case 49:
      {
        addWrappedText("Terimakasih udah download Mig33 Modifikasi dari translator.example ... Kita akan melaksanakan beberapa test untuk memastikan bahwa telepon diatur dengan benar.");
        
        break;
      }
      // Form - Connection test result
      case 43:
      {
        addWrappedText("Tes koneksi menggunakan " + (Main.connectionType == Main.tcpConnection ? "TCP" : "HTTP") + " sukses. Silahkan pilih:");
        
        items.addElement(new MenuItem(false, null, 5, "Login"));
        
        addWrappedText("Or");
        
        items.addElement(new MenuItem(false, null, 5, "Pendaftaran"));
        
        items.addElement(new MenuItem(false, null, 4, null));
        
        break;
      }
    }

    // Reset the scroll index to 0
    scrollIndex = 0;

    // Go through the items starting from the first one and calculate the last index that
    // is displayed on the screen
    int remainingHeight = ChatCanvas.screenHeight - contentTop;
    int index;
    for (index = 0; index < items.size(); index++)
    {
      // Reduce the height count by this item's height
      remainingHeight = reduceHeight(index, remainingHeight);
      
      // Check if we should stop
      if(remainingHeight < 0)
        break;
    }
    // If the loop broke, index is the first item that overflowed, and it is stored as last
    // visible. If everything fit, index equals size, so size - 1 is stored.
    lastVisibleIndex = remainingHeight < 0 ? index : index - 1;
    
    // Grab the menu item that should be selected -- normally this is the first selectable row
    int selectedIndex = 0;
    switch(this.formType)
    {
      // Text only forms start at the top
      case 1:
      case 12:
      case 18:
      case 35:
      case 36:
      case 49:
      {
        selectedIndex = scrollIndex;
        break;
      }
      // Forms that start at the first button
      case 15:
      case 40:
      {         
        // This assumes forms 15 and 40 contain a button. Without one, the loop would run past the
        // end and elementAt would throw.
        while (getItemType(selectedIndex) != 5)
          selectedIndex++;        
        break;
      }
      // All others start selecting from the first field
      default:
      {
        // Skip to the first blank or non blank text field -- note also stop at buttons incase we come to the end of the items
        while (getItemType(selectedIndex) != 5 
               && getItemType(selectedIndex) != 0 
               && getItemType(selectedIndex) != 1 
               && selectedIndex < this.items.size())
          selectedIndex++;        
      }
    }

    // Select the first item
    selectIndex(selectedIndex);
  }

  /**
   * Helper function to add an input field.
   */
  private void addInputField(String hint, String text)
  {
    items.addElement(new MenuItem(false, null, 2, hint));
    // The hint is kept as the field's label so that setLoginFields and callers can find the field
    // by name. Each field adds three items: a caption, the box, and a spacer.
    items.addElement(new MenuItem(false, text, 0, hint));
    items.addElement(new MenuItem(false, null, 4, null));
  }

  /**
   * Implementation of the scroll down function.
   */    
  public void scrollDown()
  {
    synchronized(this)
    {
      // Check if the last visible index is past the end already or all items can fit on the screen
      if(lastVisibleIndex > (getItemCount() - 1) || (ChatCanvas.screenHeight - contentTop) - (getItemCount() * (labelHeight + 1)) >= 0)
        return;

      // Increment the last visible index if it is not at the index of the last visible item already
      if(lastVisibleIndex != (getItemCount() - 1))
      {
        lastVisibleIndex++;
        scrollIndex++;
      }
      
      // Once scrolled down, the form is drawn upward from lastVisibleIndex, so the last item sits
      // at the bottom of the screen.
      anchorBottom = 1;
    }
  }
  
  /**
   * Implementation of the select next function.
   */    
  public void selectNext()
  {
    synchronized(this)
    {
      // Ignore if we are already at the last item or there are no items at all
      if(getSelectedIndex() >= (getItemCount() - 1))
        return;

      // Move down to the first textbox, button or option row 
      int newSelectedIndex = getSelectedIndex() + 1;
      // A selectable target is a text box (0), password box (1), button (5), or the first row of
      // an option (6 with groupStart). Labels, spacers and continuation rows are skipped.
      while(newSelectedIndex <= (getItemCount() - 1)
            && getItemType(newSelectedIndex) != 0 
            && getItemType(newSelectedIndex) != 1 
            && getItemType(newSelectedIndex) != 5 
            && (getItemType(newSelectedIndex) != 6 || !isGroupStart(newSelectedIndex)))
        newSelectedIndex++;

      // Check whether this was valid (if not, then ignore)
      if(newSelectedIndex > (getItemCount() - 1))
        return;

      // Move the visible range down if this item is at or beyond the last visible item
      if(newSelectedIndex >= lastVisibleIndex)
      {
        // Select the new item
        selectIndex(newSelectedIndex);

        // Extend the visible range over the wrapped lines of an option
        int tempIndex = newSelectedIndex;
        // A multi-line option is scrolled so all of its continuation rows come into view, not just
        // its first row.
        if(getItemType(newSelectedIndex) == 6)
        {
          while((tempIndex + 1) <= (getItemCount() - 1) 
                 && getItemType(tempIndex + 1) == 6
                 && !isGroupStart(tempIndex + 1))
            tempIndex++;
        }

        // Move down the last visible index
        lastVisibleIndex = tempIndex;

        // Go up from the last visible index position and figure out where the first scroll index should be
        int availableHeight = ChatCanvas.screenHeight - contentTop;
        int index;
        // This walks upward from the new bottom, subtracting each item's height, to find the
        // highest item that still fits above it.
        for(index = lastVisibleIndex; index >= 0; index--)
        {
          // Reduce the available height
          availableHeight = reduceHeight(index, availableHeight);
          if(availableHeight < 0)
            break;
        }

        // Select the scroll index based on the available height
        if(availableHeight > 0)
        {
          // Use the previous index
          scrollIndex = index + 1;

          // Not aligned to bottom anymore
          anchorBottom = 0;
        }
        else
        {
          // Use the current one
          scrollIndex = index;
          anchorBottom = 1;
        }
      }
      else
      {
        // Select the new item
        selectIndex(newSelectedIndex);
      }
    }
  }

  /**
   * Implementation of the scroll up function.
   */    
  public void scrollUp()
  {
    synchronized(this)
    {
      // If there is nothing above, do nothing
      if(scrollIndex < 0)
        return;
  
      // Display available height
      int availableHeight = ChatCanvas.screenHeight - contentTop;
      
      // Go through the items to check whether they fit on the screen
      int tempIndex;
      // This measures from item 0 and only detects whether the whole form overflows one screen.
      // Moving up is blocked only when everything fits.
      for(tempIndex = 0; tempIndex < getItemCount(); tempIndex++)
      {
        // Reduce the available height
        availableHeight = reduceHeight(tempIndex, availableHeight);
        if(availableHeight < 0)
          break;
      }
  
      // If we ran out of space, we can move the scroll index up
      if(availableHeight < 0)
      {
        // Move the scroll index and last visible index by 1 (bottom is not anchored)
        if(scrollIndex > 0)
        {
          lastVisibleIndex--;
          scrollIndex--;
        }
        
        // We are not anchored to the bottom anymore
        anchorBottom = 0;
      }
    }
  }

  /**
   * Implementation of the select previous function.
   */    
  public void selectPrevious()
  {
    synchronized(this)
    {
      // Ignore if we are already at the first item or there are no items at all
      if(getSelectedIndex() <= 0)
        return;

      // Move up to the first selectable item
      int newSelectedIndex = getSelectedIndex() - 1;
      // The loop stops at index 0 without testing it, and the check below then rejects 0. Index 0
      // can therefore never be reached by moving up, which keeps the first row of each form,
      // usually a label or wrapped text, unselectable.
      while(newSelectedIndex > 0
            && (getItemType(newSelectedIndex) == 4 
                || getItemType(newSelectedIndex) == 2
                || (getItemType(newSelectedIndex) == 6 && !isGroupStart(newSelectedIndex))))
        newSelectedIndex--;
    
      // Check whether this was valid (if not, then ignore)
      if(newSelectedIndex <= 0)
        return;
    
      // Select the new item
      selectIndex(newSelectedIndex);

      // Move up the label for the text box
      while(newSelectedIndex - 1 >= 0
            && (getItemType(newSelectedIndex - 1) == 4
                || getItemType(newSelectedIndex - 1) == 2))
        newSelectedIndex--;
      
      // Check if we need to move the scroll index up
      if(newSelectedIndex > scrollIndex)
        return;

      // Select the new scroll index
      scrollIndex = newSelectedIndex;

      // Fill the remaining space with the next items
      int availableSpace = ChatCanvas.screenHeight - contentTop;
      int index;
      for(index = scrollIndex; index < getItemCount(); index++)
      {
        // Reduce the available height
        availableSpace = reduceHeight(index, availableSpace);
        if(availableSpace < 0)
          break;
      }
      
      // Update the last index
      lastVisibleIndex = index;

      // We are not anchored to the bottom anymore      
      anchorBottom = 0;
    }
  }
  
  /**
   * Helper function that reduces the height to account for the item at the given index.
   */
  private int reduceHeight(int index, int oldHeight)
  {
    // Heights here must match what the draw methods return, or the scroll math and the painting
    // will disagree.
    switch(getItemType(index))
    {
      case 5:
        oldHeight -= (buttonHeight + 2);
        break;
      case 2:
        oldHeight -= (labelHeight + 1);
        break;
      case 6:
        oldHeight -= (rowHeight + 2);
        break;
      case 1:
      case 0:
        oldHeight -= (fieldHeight + 2);
        break;
      case 4:
        oldHeight -= spacerHeight;
        break;
      default:
        // Unknown item types leave no height
        return 0;
    }
    
    return oldHeight;
  }
  
  /**
   * Implementation of the login details function.
   */
  public synchronized void setLoginFields(String username, String password)
  {
    int lastInvalidIndex = -1;

    // Search through all the fields and set the value
    for(int index = 0; index < getItemCount(); index++)
    {
      // Skip the item if not a text field (note blank fields must always be user, not password)
      if(getItemType(index) == 0 || getItemType(index) == 1)
      {
        // Check for username/password
        if(getLabel(index).equals("Username"))
        {
          // The item is replaced rather than edited, so the old value is discarded. An empty
          // username is preferred as the field to focus, over an empty password.
          items.setElementAt(new MenuItem(false, username, 0, "Username"), index);
          if (username == null || username.length() == 0)
            lastInvalidIndex = index;
        }
        else if(getLabel(index).equals("Password"))
        {
          items.setElementAt(new MenuItem(false, password, 1, "Password"), index);
          if ((password == null || password.length() == 0) && lastInvalidIndex == -1)
            lastInvalidIndex = index;
        }
      }
      else if(getItemType(index) == 5 && lastInvalidIndex != -1)
        selectIndex(lastInvalidIndex);
    }
  }

  /************************************************************************************************************
   * Helper Functions (Button, CheckBox etc)
   ************************************************************************************************************/

  // Helper function to access the items
  public synchronized int getItemCount()
  {
    return items.size();
  }

  // Helper function to access the selected index
  public synchronized int getSelectedIndex()
  {
    return selectedIndex;
  }

  // Helper functions to access the menu item data
  public synchronized int getItemType(int index)
  {
    return ((MenuItem)items.elementAt(index)).type;
  }
  public synchronized boolean isGroupStart(int index)
  {
    return ((MenuItem)items.elementAt(index)).groupStart; 
  }
  public synchronized boolean isChecked(int index)
  {
    return ((MenuItem)items.elementAt(index)).checked;
  }
  public synchronized void setChecked(int index, boolean selected)
  {
    ((MenuItem)items.elementAt(index)).checked = selected;
  }
  
  public synchronized void setValue(int index, String value)
  {
    ((MenuItem)items.elementAt(index)).value = value;
  }

  public synchronized String getValue(int index)
  {
    return ((MenuItem)items.elementAt(index)).value;  
  }
  
  public synchronized String getLabel(int index)
  {
    return ((MenuItem)items.elementAt(index)).label; 
  }

  // Paints the form
  public synchronized void paint(Graphics g)
  {
    // Set the font
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

    // Paint the background
    g.setColor(255, 255, 255);
    g.fillRect(0, 0, ChatCanvas.screenWidth, ChatCanvas.screenHeight);
    
    // Check if we need to draw a background on this form
    if(this.formType == 42)
    {
      // Draw the centered background image
      g.drawRGB(ChatCanvas.getIconPixels(42), 0, ChatCanvas.splashWidth,
               ((ChatCanvas.screenWidth - 6) / 2) - (ChatCanvas.splashWidth / 2),
               contentTop + ((ChatCanvas.screenHeight - contentTop) / 2) - (ChatCanvas.splashHeight / 2),
               ChatCanvas.splashWidth, ChatCanvas.splashHeight, true);    
    }
    
    // Draw the items
    if(this.anchorBottom == 0)
      paintTop(g);
    else
      paintBottom(g);
  }
 
  // Paint based on the top index value
  private void paintTop(Graphics g)
  {
    // Used to draw the items in each column.
    int currentHeight = contentTop;

    // Stop once we exceed the preset bounds or the last menu item
    int index = scrollIndex;
    while(currentHeight <= ChatCanvas.screenHeight && index <= (getItemCount() - 1))
    {
      // Check the field type and call the appropriate draw method
      g.setStrokeStyle(Graphics.SOLID);
      switch(((MenuItem)items.elementAt(index)).type)
      {
        case(0):
        {
          currentHeight += drawInputField(g, ((MenuItem)items.elementAt(index)).value, currentHeight, 
                                          (index == getSelectedIndex()), false);
          break;
        }
        case(1):
        {
          currentHeight += drawInputField(g, ((MenuItem)items.elementAt(index)).value, currentHeight,
                                          (index == getSelectedIndex()), true);
          break;
        }
        case(6):
        {
          currentHeight += drawOptionRow(g, ((MenuItem)items.elementAt(index)).label, margin + 2, 
                                         currentHeight, (index == getSelectedIndex()), 
                                         ((MenuItem)items.elementAt(index)).groupStart,
                                         ((MenuItem)items.elementAt(index)).checked);
          break;
        }

        case(5):
        {
          currentHeight += drawButton(g, ((MenuItem)items.elementAt(index)).label, margin + 2,
                                      currentHeight, (index == getSelectedIndex()));
          break;
        }
        case(2):
        {
          currentHeight += drawLabel(g, ((MenuItem)items.elementAt(index)).label, currentHeight);
          break;
        }
        case(4):
        {
          currentHeight += spacerHeight;
          break;
        }
      }
      
      // Move to the next index
      index++;
    }

    // Draw the title
    ColorUtil.drawTitle(g, title, contentTop, false);
    
    // Draw the scroll arrows
    if(scrollIndex > 0)
      ChatCanvas.drawArrowTopLeft(g, ChatCanvas.screenWidth - 8, contentTop + 4);
    // The bottom arrow shows when the last drawn item ended below the screen, meaning more content
    // or a clipped item remains.
    if(currentHeight > ChatCanvas.screenHeight)
      ChatCanvas.drawArrowBottomLeft(g, ChatCanvas.screenWidth - 8, ChatCanvas.screenHeight - 7);
  }


  // Support to draw form from bottom up
  private void paintBottom(Graphics g)
  {
    // Bottom-anchored drawing starts above the bottom edge by a button height plus 4, and
    // subtracts each item's height before moving up. Each draw call receives the top of the area
    // it draws into.
    int y = ChatCanvas.screenHeight - buttonHeight - 4;
    
    // Stop once we exceed the preset bounds or the first menu item
    int index = lastVisibleIndex;
    while(y >= 0 && index >= 0)
    {
      switch(((MenuItem)items.elementAt(index)).type)
      {
        case(0):
        {
          y -= drawInputField(g, ((MenuItem)items.elementAt(index)).value, y, (index == getSelectedIndex()), false);
          break;
        }
        case(1):
        {
          y -= drawInputField(g, ((MenuItem)items.elementAt(index)).value, y,
                                              (index == getSelectedIndex()), true);
          break;
        }
        case(6):
        {
          // Draw the option row
        	y -= drawOptionRow(g, ((MenuItem)items.elementAt(index)).label, margin + 2, 
        			y, (index == getSelectedIndex()), 
                    ((MenuItem)items.elementAt(index)).groupStart,
                    ((MenuItem)items.elementAt(index)).checked);
          break;
        }
        case(5):
        {
          y -= drawButton(g, ((MenuItem)items.elementAt(index)).label, margin + 2, y, (index == getSelectedIndex()));
          break;
        }
        case(2):
        {
          y -= drawLabel(g, ((MenuItem)items.elementAt(index)).label, y);
          break;
        }
        case(4):
        {
          y -= spacerHeight;
          break;
        }
      }
      
      // Move to the next index
      index--;
    }

    // Draw the title bar
    ColorUtil.drawTitle(g, title, contentTop, false);
    
    // Draw the scroll arrows
    if(y < 0)
    {
      // Draw the top scroll arrow
      if(scrollIndex >= 0)
        ChatCanvas.drawArrowTopLeft(g, ChatCanvas.screenWidth - 8, contentTop + 4);
      
      // Draw the bottom scroll arrow if we are not at the bottom yet
      if(lastVisibleIndex != getItemCount() - 1)
        ChatCanvas.drawArrowBottomLeft(g, ChatCanvas.screenWidth - 8, ChatCanvas.screenHeight - 7);
    }
  }
 
    
  /**
   * Helper function to draw an option row at the given location. The first row of an option
   * gets an icon that depends on whether it is selected and checked.
   */
  private int drawOptionRow(Graphics g, String text, int x, int y, boolean selected, 
                            boolean groupStart, boolean checked)
  {
    // Draw the selection and the option icon
    g.setColor(0, 0, 0);
    if(groupStart)
    {
      // Draw the option icon (looks different for selected items)
      if(selected)
      {
        g.drawRGB(ChatCanvas.getIconPixels(checked ? 3 : 2),
                 0, 12, x, y + 2, 12, 12, true);
      }
      else
      {
        g.drawRGB(ChatCanvas.getIconPixels(checked ? 1 : 0),
                 0, 12, x, y + 2, 12, 12, true);
      }
    }

    // Draw the text for the option
    g.drawString(text, x + margin + 12, y + (rowHeight / 2) - (ChatCanvas.getFontLineHeight(g) / 2), 
                 Graphics.LEFT | Graphics.TOP);
    
    // Increment the y by the size of the row plus the spacing after it
    return rowHeight + 2;
  }

  /**
   * Helper function to draw a line of label text at the given y.
   */
  private int drawLabel(Graphics g, String text, int y)
  {
    // Draw the label to start at the given y
    g.setColor(0, 0, 0);
    g.drawString(text, margin, y + (labelHeight / 2) - (ChatCanvas.getFontLineHeight(g) / 2), 
                 Graphics.LEFT | Graphics.TOP);
    // Increment the y by the size of the label plus the spacing after it
    return labelHeight + 1;
  }

  
  /**
   * Helper function to draw an input field at the given location. If selected is true than
   * the field is drawn with a frame surrounding it.
   */
  private int drawInputField(Graphics g, String value, int y, boolean selected, boolean password)
  {
    // Draw the border around the text box
    ColorUtil.drawBorder(g, margin, margin + fieldWidth, y, y + fieldHeight);
    
    // Draw the focus frame
    if(selected)
      ColorUtil.drawFrame(g, margin, margin + fieldWidth, y, y + fieldHeight);
    
    // Draw the text if we have any
    if(value != null && value.length() > 0)
    {
      // Convert the text to '*'
      if(password)
      {
        // The value is masked character for character, so the mask has the same length as the
        // password, and the result is still truncated to fit.
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < value.length(); i++)
          sb.append('*');
        
        // Set the value
        value = sb.toString();
      }

      // Draw the text of the field
      g.setColor(0, 0, 0);
      g.drawString(ChatCanvas.truncateText(value, fieldWidth - 6, g), margin + 4, 
                   y + (fieldHeight / 2) - (ChatCanvas.getFontLineHeight(g) / 2), 
                   Graphics.LEFT | Graphics.TOP);
    }
    
    // Increment the y by the size of the box plus the spacing after it
    return fieldHeight + 2;
  }


  /**
   * Helper function to draw a button at the given location. If selected is true than
   * the button is drawn with a frame surrounding it.
   */
  private int drawButton(Graphics g, String title, int x, int y, boolean selected)
  {
    // width and height are right and bottom coordinates, not sizes. The button is the text width
    // plus 10 pixels wide, starting at x.
    int width = x + g.getFont().stringWidth(title) + 10;
    int height = y + buttonHeight;
    ColorUtil.drawBorder(g, x, width, y, height);
    
    // Draw the gradient background
    int[] gradientFrom = {255, 255, 255};
    int[] gradientTo = {gradientEndR, gradientEndG, gradientEndB};
    int[] fillColor;
    // One horizontal line is drawn per interior row, blending white at the top into the light-blue
    // end color at the bottom. Border rows are left alone.
    for (int i = y + 1; i <= height - 1; i++)
    {
      // Set the line color
      fillColor = GradientUtil.gradientColor(gradientFrom[0], gradientFrom[1], gradientFrom[2], 
                                          gradientTo[0], gradientTo[1], gradientTo[2], i, y + 1, 
                                          height - 1);
      g.setColor(fillColor[0], fillColor[1], fillColor[2]);
      
      // Draw the line
      g.drawLine(x + 1, i, width - 1, i);
    }

    // If selected, draw the frame
    if (selected)
      ColorUtil.drawFrame(g, x, width, y, height);

    // Draw the text of the button centered vertically in the size of the given button height
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    g.setColor(0, 0, 0);
    g.drawString(title, x + 6, y + ((height - y - ChatCanvas.getFontLineHeight(g)) / 2), 
                 Graphics.LEFT | Graphics.TOP);
    
    return buttonHeight + 2;
  }
  
  
  // Helper functions
  public synchronized void selectIndex(int index)
  {
    // Make sure the item is part of the screen
    if(index > lastVisibleIndex)
    {
      scrollIndex++;
      lastVisibleIndex = index;
    }
    else if(index < scrollIndex)
    {
      // Moving above the top pins scrollIndex to the target but shrinks lastVisibleIndex by just
      // one. selectPrevious recomputes lastVisibleIndex afterwards.
      scrollIndex = index;
      lastVisibleIndex--;
    }

    // Select the index
    selectedIndex = index;
  }
  
  /**
   * Helper function to add word wrapped text to the Vector of MenuItem elements.
   */
  public synchronized void addWrappedText(String label)
  {
    int numberOfWords = 0;
    String nextWord = "";
    String fullText = "";
    int index = 0;
    
    // Count the number of words 
    if(label.length() > 0)
    {
      // Word count is spaces plus one: indexOf returns -1 after the last space, the pre-increment
      // makes it 0 and ends the loop. "a b c" gives 3 words; a double space yields an empty word,
      // and a trailing space yields an empty last word.
      do
      {
        numberOfWords++;
        index = label.indexOf(" ", index);
      } while(++index > 0);
    }
  
    // Now cycle through the words wrapping them if they are too wide
    int startIndex = 0;
  
    for(int i = 0; i < numberOfWords; i++)
    {
      // Extract the word
      if(i < (numberOfWords - 1))
      {
        // For every word but the last, a following space exists because the count equals spaces
        // plus one, so indexOf cannot return -1 here.
        nextWord = label.substring(startIndex, label.indexOf(" ", startIndex));
        startIndex = label.indexOf(" ", startIndex) + 1;
      }
      else
      {
        nextWord = label.substring(startIndex, label.length());
      }
      
      // Check if there is a start word -- if yes then check if the current word + next word exceeds 
      // the screen width
      if(fullText.length() > 0 && 
         ChatCanvas.measureGraphics.getFont().stringWidth(fullText + " " + nextWord) <= textWidth)
      {
        fullText = fullText.concat(" " + nextWord);
      }
      // If no start word, then we know we're on the first word so checking to see how long that first word is
      else if (fullText.length() == 0 
               && ChatCanvas.measureGraphics.getFont().stringWidth(nextWord) <= textWidth)
      {
        fullText = fullText.concat(nextWord);     
      }
      // Else go with the convention and add this word (a word longer than screen width)
      else
      {
        // The current word will not fit so stick it on a new line
        this.items.addElement(new MenuItem(false, null, 2, fullText));
        
        // Add the next word to the full text
        fullText = nextWord;
      }
      
      // The last line needs to use the current text on the line (regardless if it fits or not)
      if(i + 1 == numberOfWords)
        this.items.addElement(new MenuItem(false, null, 2, fullText));
    }
  }

  /**
   * Helper function to add word wrapped text and options for one of the option checkboxes.
   */
  public synchronized void addWrappedOptionText(String label, boolean checked, String key)
  {
    int numberOfWords = 0;
    String fullText = "";
    String nextWord = "";
    int index = 0;
    boolean groupStart = true;
  
    // Count the number of words 
    if(label.length() > 0)
    {
      // Same word count as in addWrappedText: one more than the number of spaces, ending when
      // indexOf returns -1 and the increment turns it into 0.
      do
      {
        numberOfWords++;
        index = label.indexOf(" ", index);
      } while(++index > 0);
    }
    
    // Write out the word wrapped text
    int startIndex = 0;
    for(int i = 0; i < numberOfWords; i++)
    {
      // Extract the word
      if(i < (numberOfWords - 1))
      {
        nextWord = label.substring(startIndex, label.indexOf(" ", startIndex));
        startIndex = label.indexOf(" ", startIndex) + 1;
      }
      else
      {
        nextWord = label.substring(startIndex, label.length());
      }
      
      // Check if there is a start word -- if yes then check if the current word + next word exceeds 
      // the available width
      if(fullText.length() > 0 && ChatCanvas.measureGraphics.getFont().stringWidth(fullText + " " + nextWord) <= (textWidth - 19 - margin))
      {
        fullText = fullText.concat(" " + nextWord);
      }
      // If no start word, then we know we're on the first word so checking to see how long that first word is
      else if (fullText.length() == 0 && ChatCanvas.measureGraphics.getFont().stringWidth(nextWord) <= (textWidth - 19 - margin))
      {
        fullText = fullText.concat(nextWord);     
      }
      // Else go with the convention and add this word (a word longer than screen width)
      else
      {
        // The current word will not fit so stick it on a new line
        this.items.addElement(new MenuItem(groupStart, checked, key, 6, fullText));
        
        // Only the first line starts the group
        groupStart = false;
        
        // Add the next word to the full text
        fullText = nextWord;
      }
      
      // The last line needs to use the current text on the line (regardless if it fits or not)
      if(i + 1 == numberOfWords)
      {
        this.items.addElement(new MenuItem(groupStart, checked, key, 6, fullText));
        
        // Only the first line starts the group
        groupStart = false;
      }
    }
  }
}

/*
 * Lets the user browse the file system in a CommandForm, starting from a list of the device's
 * standard media folders and descending into directories. updateView is the one path that rebuilds
 * the screen: it takes the directory from its argument or from the history stack, shows a busy
 * indicator, clears the form, lists either the roots or one directory through populateList, pushes
 * or pops the history and sets the title. The history Stack holds the URLs opened so far, with the
 * root listing as a null entry at the bottom. Titles for known folders come from system properties
 * and from a table of predefined gallery paths.
 */
package unnamed;

import com.nokia.mid.appl.yukon.Local;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

public final class FolderBrowser {
   /**
    * System property keys for the standard folders; folderPaths, folderTypes, folderIcons and
    * lockedIcons follow the same order.
    */
   private static final String[] titleKeys;
   private static String[] folderPaths;
   private static final byte[] folderTypes;
   private static final String[] folderIcons;
   private static final String[] lockedIcons;
   /**
    * Paired by index with titleIds: a directory whose path equals predefPaths[i] takes the
    * localized string titleIds[i] as its title.
    */
   private static final String[] predefPaths;
   private static final int[] titleIds;
   private final CommandForm screen;
   private String currentPath;
   private final Stack history;
   /**
    * Set while updateView runs; a second call made meanwhile returns at once instead of waiting.
    */
   private boolean updating;
   private final Object updateLock;
   private final String[] extensions;
   private String fileIconPath;

   static {
      titleKeys = new String[]{"fileconn.dir.photos", "fileconn.dir.videos", "fileconn.dir.graphics", "fileconn.dir.tones", "fileconn.dir.music", "fileconn.dir.recordings", "fileconn.dir.themes", "fileconn.dir.received", "fileconn.dir.memorycard"};
      folderPaths = new String[titleKeys.length];

      for(int i = 0; i < titleKeys.length; ++i) {
         String property = System.getProperty(titleKeys[i]);
         // Stored without the file URL prefix, so getRootTitle can compare them with FileEntry
         // paths.
         folderPaths[i] = IoUtils.stripFileUrl(property);
      }

      // Copied into each root item's rank in listRoots; only the memory card entry has 2.
      folderTypes = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 2};
      folderIcons = new String[]{"/browse_folder_images.png", "/browse_folder_video.png", "/browse_folder_graphics.png", "/browse_folder_tones.png", "/browse_folder_music.png", "/browse_folder_rec.png", "/browse_folder_themes.png", "/browse_folder_received.png", "/browse_mmc.png"};
      // Only the memory card has a locked icon, which is used when its entry is read-only.
      lockedIcons = new String[]{null, null, null, null, null, null, null, null, "/browse_mmc_locked.png"};
      predefPaths = new String[]{"/C:/predefgallery/predefgraphics/predefwallpapers/", "/C:/predefgallery/predefgraphics/predefscreensavers/", "/C:/predefgallery/predefgraphics/predefcliparts/", "/C:/predefgallery/predefgraphics/predefframes/", "/C:/predefgallery/predeftones/predefringtones/", "/C:/predefgallery/predeftones/predefalerttones/"};
      titleIds = new int[]{274, 185, 33, 96, 177, 15};
   }

   /**
    * @param screen the screen
    * @param extensions the extensions
    * @param fileIconPath the file icon path
    */
   public FolderBrowser(CommandForm screen, String[] extensions, String fileIconPath) {
      if (screen != null && extensions != null) {
         this.extensions = extensions;
         this.fileIconPath = fileIconPath;
         this.screen = screen;
         this.history = new Stack();
         this.updateLock = new Object();
      } else {
         throw new NullPointerException();
      }
   }

   /**
    * @param ignored not used
    */
   public final void showRoot(String ignored) {
      this.screen.setConfirmEnabled(false);
      // Emptying the history makes the root listing, pushed as null by updateView in mode 0, the
      // bottom entry.
      this.history.removeAllElements();
      this.screen.clear();
      this.updateView(null, 0, null);
   }

   /**
    * @return the selected file entry
    */
   public final FileEntry getSelectedEntry() {
      MarkableListItem selected;
      // Returns null when nothing is selected or the selection is not an EntryItem.
      if ((selected = this.screen.getSelectedItem()) != null && selected instanceof EntryItem) {
         EntryItem entryItem = (EntryItem)selected;
         return entryItem.getFile();
      } else {
         return null;
      }
   }

   /**
    * @param url the directory to open when mode is 0
    * @param mode 0 opens url, 1 goes back, anything else reloads the current directory
    * @param ignored not used
    */
   private final void updateView(String url, int mode, String ignored) {
      // Only one update runs at a time; overlapping calls are dropped, not queued.
      synchronized(this.updateLock) {
         if (this.updating) {
            return;
         }

         this.updating = true;
      }

      String path;
      String selectName;
      switch(mode) {
      case 0:
         path = url;
         selectName = null;
         break;
      case 1:
         path = (String)this.history.elementAt(this.history.size() - 2);
         selectName = (String)this.history.peek();
         break;
      default:
         // Any other mode reloads the top of the history without pushing or popping.
         path = (String)this.history.peek();
         selectName = null;
      }

      this.currentPath = path;
      ScreenManager manager;
      (manager = ScreenManager.getInstance()).showWithIndicator(LocalStrings.getLocalized(156), (short)-1);
      // The history size is read before the push or pop below, so each mode uses its own threshold
      // to enable confirm below the root: in mode 0 a single stacked entry means the new directory
      // is not the root.
      switch(mode) {
      case 0:
         this.screen.setConfirmEnabled(this.history.size() > 0);
         break;
      case 1:
         this.screen.setConfirmEnabled(this.history.size() > 2);
         break;
      case 2:
         this.screen.setConfirmEnabled(this.history.size() > 1);
      }

      this.screen.clear();
      this.screen.refreshItems();
      Item focusItem = this.populateList(selectName);
      switch(mode) {
      case 0:
         // The history changes only after the listing is built; mode 1 pops the directory just
         // left.
         this.history.push(path);
         break;
      case 1:
         this.history.pop();
      }

      String title;
      if (this.currentPath == null) {
         title = Local.a(89);
      } else {
         FileEntry entry;
         // Known folders take their configured or localized title; any other directory shows its
         // entry name.
         if ((title = getRootTitle(entry = new FileEntry(IoUtils.stripFileUrl(this.currentPath)))) == null) {
            title = entry.getName();
         }
      }

      this.screen.setTitle(title);
      // When no item to focus is found, or showItem returns false, the busy indicator shown
      // earlier is dismissed.
      if (focusItem == null || !manager.showItem(focusItem)) {
         manager.dismissTop();
      }

      synchronized(this.updateLock) {
         this.updating = false;
         this.updateLock.notifyAll();
      }
   }

   public final void goBack() {
      this.updateView(null, 1, null);
   }

   public final void refreshView() {
      this.screen.onPopped();
   }

   public final void openSelected() {
      EntryItem selected;
      if ((selected = (EntryItem)this.screen.getSelectedItem()) != null) {
         FileEntry entry;
         if ((entry = selected.getFile()).isDirectory()) {
            this.updateView(entry.getUrl(), 0, null);
         } else {
            String path;
            // A leading slash is dropped before launching, so "/E:/song.mp3" becomes
            // "E:/song.mp3".
            if ((path = entry.getPath()).startsWith("/")) {
               path = path.substring(1);
            }

            MiscUtil.launchContent(path);
         }
      }
   }

   /**
    * @param selectName path of the entry to focus, or null
    * @return the item it finds
    */
   private final Item populateList(String selectName) {
      Item found = null;

      try {
         Vector items = new Vector();
         short sortMode = this.screen.getSortMode();
         if (this.currentPath == null) {
            found = this.listRoots(selectName, items);
         } else {
            found = this.listDirectory(selectName, items);
         }

         // listRoots and listDirectory both add to items, so an empty folder as well as an empty
         // root list leads to addContent.
         if (items.size() == 0) {
            this.screen.addContent();
         }

         // A sort mode of -1 falls back to 1 before sorting.
         if (sortMode == -1) {
            sortMode = 1;
         }

         this.screen.sortBy(sortMode, false);
      } catch (IOException e) {
         // entries read before the failure stay in the list
      }

      return found;
   }

   /**
    * @param selectName path of the entry to find
    * @param items the vector to add the items to, or null
    * @return the item it finds
    */
   private final Item listDirectory(String selectName, Vector items) throws IOException {
      FileConnection connection = null;
      EntryItem found = null;

      try {
         // The icons are loaded once per listing and shared by all its items.
         Image fileIcon = ImageLoader.loadImage(this.fileIconPath);
         Image folderIcon = ImageLoader.loadImage("/browse_folder.png");
         // Opened read-only; a missing path or a plain file ends the listing with an IOException,
         // which populateList catches.
         if (!(connection = (FileConnection)Connector.open(this.currentPath, Connector.READ)).exists() || !connection.isDirectory()) {
            throw new IOException("Invalid directory");
         }

         // The directory's own path plus its name forms the parent path that each listed name is
         // joined to.
         String directory = connection.getPath() + connection.getName();
         Enumeration names = connection.list();

         while(names.hasMoreElements()) {
            String name = (String)names.nextElement();
            FileEntry entry = new FileEntry(directory, name);
            if (entry.exists()) {
               if (entry.isDirectory()) {
                  entry.setTitle(getRootTitle(entry));
               }

               int formType = this.screen.getFormType();
               // Directories are always listed; files only when the form type is 1, or when it is
               // 2 or 4 and the MIME type matches one of extensions, so with form type 3 only
               // directories appear.
               if (!entry.isDirectory() && formType != 1 && (formType != 2 && formType != 4 || !hasExtension(entry, this.extensions))) {
                  continue;
               }

               EntryItem entryItem = this.screen.createField(entry, null);
               if (entry.isDirectory()) {
                  entryItem.setDefaultImage(folderIcon);
               } else {
                  entryItem.setDefaultImage(fileIcon);
               }

               entryItem.refreshLabels();
               this.screen.addItem(entryItem, false);
               if (items != null) {
                  items.addElement(entryItem);
               }

               // Matches when the remembered URL ends with this entry's path, so the folder just
               // left gets the focus after goBack.
               if (selectName != null && selectName.endsWith(entry.getPath())) {
                  found = entryItem;
               }
            }
         }
      } finally {
         // Close failures are ignored, so they cannot replace an IOException raised while listing.
         try {
            if (connection != null) {
               connection.close();
            }
         } catch (IOException e) {
            ;
         }

      }

      return found;
   }

   /**
    * @param entry entry
    * @param extensions extensions
    * @return whether the entry's mime type equals any of the extensions
    */
   public static final boolean hasExtension(FileEntry entry, String[] extensions) {
      // Compares the entry's MIME type, not a file name suffix, with each string, ignoring case;
      // an empty array gives false.
      String mimeType = entry.getMimeType();

      for(int i = 0; i < extensions.length; ++i) {
         if (extensions[i].equalsIgnoreCase(mimeType)) {
            return true;
         }
      }

      return false;
   }

   /**
    * @param selectName path of the entry to find
    * @param items the vector for items
    * @return the item it finds
    */
   private final Item listRoots(String selectName, Vector items) {
      EntryItem found = null;
      Image fileIcon = ImageLoader.loadImage(this.fileIconPath);
      Image folderIcon = ImageLoader.loadImage("/browse_folder.png");

      for(int i = 0; i < titleKeys.length; ++i) {
         String property = System.getProperty(titleKeys[i]);
         if (property != null) {
            FileEntry entry = new FileEntry(property.substring("file://".length()));
            if (entry.exists()) {
               entry.setTitle(getRootName(titleKeys[i]));
               String iconPath = folderIcons[i];
               if (entry.isReadOnly() && lockedIcons[i] != null) {
                  iconPath = lockedIcons[i];
               }

               EntryItem entryItem;
               (entryItem = this.screen.createField(entry, iconPath)).rank = folderTypes[i];
               if (entry.isDirectory()) {
                  entryItem.setDefaultImage(folderIcon);
               } else {
                  entryItem.setDefaultImage(fileIcon);
               }

               entryItem.refreshLabels();
               this.screen.addItem(entryItem, false);
               items.addElement(entryItem);
               if (selectName != null && selectName.endsWith(entry.getPath())) {
                  found = entryItem;
               }
            }
         }
      }

      return found;
   }

   /**
    * @param key system property key of the folder
    * @return the folder's name, cut to its last path segment when it is a path
    */
   private static final String getRootName(String key) {
      String name;
      if ((name = System.getProperty(key + ".name")) != null) {
         String shortName = name;
         int last;
         int previous;
         // Keeps the text between the last two '/' (47) characters: for "/E:/Music/", last is 9
         // and previous is 3, which gives "Music"; a name with fewer than two slashes stays whole.
         if (name != null && (last = shortName.lastIndexOf(47)) != -1 && (previous = shortName.lastIndexOf(47, last - 1)) != -1) {
            shortName = shortName.substring(previous + 1, last);
         }

         name = shortName;
      }

      return name;
   }

   /**
    * @param entry entry
    * @return title of the root
    */
   private static final String getRootTitle(FileEntry entry) {
      String path = entry.getPath();

      int i;
      int count = predefPaths.length;

      // Predefined gallery paths are checked before the standard folder paths; a path matching
      // neither gives null.
      for(i = 0; i < count; ++i) {
         if (predefPaths[i].equals(path)) {
            return LocalStrings.getLocalized(titleIds[i]);
         }
      }

      count = folderPaths.length;

      for(i = 0; i < count; ++i) {
         if (path.equals(folderPaths[i])) {
            return getRootName(titleKeys[i]);
         }
      }

      return null;
   }
}

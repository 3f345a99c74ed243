/*
 * Hands item commands from callers to one background thread, which passes them to the owner's host
 * listener. schedule stores a single pending command, item and displayable and wakes the thread; a
 * newer call made before the thread picks the command up replaces the older one. The state is 1
 * while idle and 2 while a command is being delivered; reset sets 0, which ends the thread. After
 * delivery, an Alert's string is passed to the owner's dismiss.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;

final class DisplayUpdater implements Runnable {
   private short state;
   private final Object lock;
   private short pendingCommand;
   private Item pendingItem;
   private Displayable pendingDisplayable;
   private final ScreenManager owner;

   DisplayUpdater(ScreenManager owner) {
      this.owner = owner;
      this.state = 1;
      this.pendingCommand = -1;
      this.lock = new Object();
      (new Thread(this)).start();
   }

   final synchronized void reset() {
      this.state = 0;
      this.pendingCommand = -1;
      this.pendingItem = null;
      this.pendingDisplayable = null;
      synchronized(this.lock) {
         this.lock.notifyAll();
      }
   }

   final synchronized void schedule(short command, Item item, Displayable displayable) {
      // Calls made during a delivery (state 2) or after reset are ignored.
      if (this.state == 1) {
         this.pendingCommand = command;
         this.pendingItem = item;
         this.pendingDisplayable = displayable;
         synchronized(this.lock) {
            this.lock.notifyAll();
         }
      }

   }

   public final void run() {
      CommandCodeListener host = ScreenManager.getHost(this.owner);

      while(this.state != 0) {
         if (this.pendingCommand != -1) {
            short command = -1;
            Item item = null;
            Displayable displayable = null;
            // Copies and clears the pending values under the same monitor that schedule uses, so
            // the thread never reads a half-written set.
            synchronized(this) {
               if (this.state == 1) {
                  command = this.pendingCommand;
                  item = this.pendingItem;
                  displayable = this.pendingDisplayable;
                  this.pendingCommand = -1;
                  this.pendingItem = null;
                  this.pendingDisplayable = null;
                  this.state = 2;
               }
            }

            host.onItemCommand(command, item, displayable);
            if (displayable instanceof Alert) {
               Alert alert = (Alert)displayable;
               this.owner.dismiss(alert.getString());
            }

            // Returns to idle only if reset has not set 0 meanwhile, so a reset during delivery
            // still ends the loop.
            synchronized(this) {
               if (this.state == 2) {
                  this.state = 1;
               }
            }
         }

         synchronized(this.lock) {
            // The condition is checked again under lock; schedule and reset notify under this
            // lock, so a wake-up sent after this check still reaches the wait.
            if (this.state == 1 && this.pendingCommand == -1) {
               try {
                  this.lock.wait();
               } catch (InterruptedException e) {
                  ;
               }
            }
         }
      }

   }
}

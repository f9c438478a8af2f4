/*
 * Tracks running source requests by id, each wrapped in a FutureTask with its own Token, up to a
 * fixed maximum. A job calls Token.check() and attaches its HttpURLConnection, so cancel() can
 * mark the token, interrupt the task and disconnect the open connection. Finished tasks remove
 * themselves from the map. close() blocks new submissions and cancels every request registered at
 * that moment.
 */
package dev.lanvevo.player;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;

/** Runs source requests on an executor and gives each a working cancel handle. */
final class SourceRequestRegistry {
  interface Job { void run(Token token); }
  static final class Token {
    private boolean cancelled; private HttpURLConnection connection;
    synchronized void check() throws IOException {
      if (cancelled || Thread.currentThread().isInterrupted()) throw new IOException("Quellenanfrage abgebrochen.");
    }
    synchronized void attach(HttpURLConnection value) throws IOException {
      check();
      connection = value;
    }
    synchronized void detach(HttpURLConnection value) { if (connection == value) connection = null; }
    void cancel() {
      HttpURLConnection value;
      synchronized(this){ cancelled=true; value=connection; connection=null; }
      // Disconnects outside the monitor, so check(), attach() and detach() callers are not held
      // while it runs.
      if(value!=null) value.disconnect();
    }
  }

  private static final class Entry {
    FutureTask<Void> task;
    Executor executor;
    final Token token = new Token();
  }

  private final Map<String, Entry> requests = new HashMap<>();
  private final int maximum;
  private boolean closed;
  SourceRequestRegistry(int maximum){ this.maximum=maximum; }
  synchronized void submit(String id, Executor executor, Job job) throws IOException {
    // Ids must be 1–80 letters, digits or hyphens, and an id still pending is rejected.
    if(closed || id==null || !id.matches("[a-zA-Z0-9-]{1,80}") || requests.containsKey(id) || requests.size()>=maximum) throw new IOException("Zu viele oder ungültige Quellenanfragen.");
    Entry entry=new Entry();
    entry.executor=executor;
    entry.task=new FutureTask<Void>(() -> { job.run(entry.token); return null; }) {
      // Removes the mapping only while it still points at this entry.
      @Override protected void done(){ synchronized(SourceRequestRegistry.this){ requests.remove(id, entry); } }
    };
    // Registered before execute, so a task that finishes at once still finds its entry to remove
    // in done().
    requests.put(id, entry);
    try{ executor.execute(entry.task); }
    catch(RuntimeException error){ requests.remove(id); throw new IOException("Quellenanfrage konnte nicht gestartet werden.", error); }
  }
  void cancel(String id){
    // Removing the task from a ThreadPoolExecutor's queue drops it if it never started.
    Entry entry; synchronized(this){ entry=requests.get(id); } if(entry!=null){ entry.token.cancel(); entry.task.cancel(true); if(entry.executor instanceof ThreadPoolExecutor) ((ThreadPoolExecutor)entry.executor).remove(entry.task); }
  }
  void close(){
    String[] ids;
    synchronized(this){ closed=true; ids=requests.keySet().toArray(new String[0]); }
    for(String id:ids) cancel(id);
  }
}

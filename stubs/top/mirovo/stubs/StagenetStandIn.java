// Stand-in for the Monero stagenet daemon, the vault service, the stagenet faucet and the XMR/USD
// price source, on the test and run class path only (hosts are *.example placeholders: set
// -Dpv.endpoint=http://127.0.0.1:PORT; paths are matched by their ending, so any base path works).
// One JDK HttpServer on 127.0.0.1 over one transparent ledger, mining a block every interval:
//   tx blob = UTF-8 JSON {"v":1,"in":[{"p","ki","amount"}],"out":[{"address","amount"}],"fee","extra"},
//   txid = keccak256(blob); extra = 0x01 t(32) [0xCF u16-BE-len envelope]; output i: p = keccak256(t || i);
//   block hash = keccak256(prev || height || timestamp || nonce (LE8 each) || txids), first byte 0.
// Daemon: POST .../json_rpc (get_block_count, get_block {height}, get_block_headers_range),
//   .../gettransactions {txs_hashes} -> txs[{tx_hash, as_hex, block_height, in_pool}],
//   .../send_raw_transaction {tx_as_hex} -> {status:"OK"} | {status:"Failed", reason, double_spend},
//   .../is_key_image_spent {key_images} -> spent_status[] (0 unspent, 1 in chain, 2 in pool).
//   Refused: spent or pooled key images/outputs, unknown outputs, amounts that do not balance.
// Vault service: POST .../pv-funds-status {view, address, scan_from, scan_to[, outs:[[p, ki]]]}
//   -> {ok, height, unlocked_piconero, locked_piconero, blocks_to_unlock, ki_checked, spent_piconero,
//   mempool_spent_piconero, incoming[{amount_piconero, block, confirmations, mature, eta_min, self,
//   ki_status, ki_ref, t, p}]}; more than 20 calls in 10 s for one view key -> 429 {retry_after}.
//   POST .../pv-tx-check {txid} -> {ok, verdict: found|pending|missed, detail, sources}.
// Faucet (FaucetClient): POST .../faucet/request {"address","amount"(piconero, max 100 XMR)}
//   -> {"ok":true,"txid":"<hex>"} (a mint tx, mined in the next block) or 400 {"ok":false,"error"};
//   POST .../faucet/history {"address"} -> {"ok":true,"items":[{"txid","amount","ts"(epoch s)}]}.
// Rate: GET or POST .../xmr-usd -> {"ok":true,"rate":N,"height":H}; the rate walks with the tip hash.
// Run: java -cp <test class path> top.mirovo.stubs.StagenetStandIn [port=18081] [blockMillis=5000]
package top.mirovo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.bouncycastle.crypto.digests.KeccakDigest;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class StagenetStandIn {
    static final long MATURE = 10, MAX_FAUCET = 100_000_000_000_000L;

    /**
     * Unlike monerod, a block holds only pooled transactions and no miner transaction, so mining
     * creates no coins; amounts enter the ledger only through the faucet's mint transactions.
     */
    static final class Block { long height, ts, nonce; String hash, prev; List<String> txs = new ArrayList<>(); }
    static final class Tx { String id, hex; JSONObject body; long height = -1; }
    static final class Out { String address, txid; long amount, height; }

    private final HttpServer http;
    private final ScheduledExecutorService miner = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "stand-in-miner"); t.setDaemon(true); return t; });
    private final List<Block> chain = new ArrayList<>();
    private final Map<String, Tx> txs = new HashMap<>();
    private final List<String> pool = new ArrayList<>();
    private final Map<String, Out> outs = new HashMap<>();          // p -> output (mined)
    private final Set<String> spentKi = new HashSet<>(), poolKi = new HashSet<>(), spentP = new HashSet<>(), poolP = new HashSet<>();
    private final Map<String, JSONArray> faucetLog = new HashMap<>();
    private final Map<String, Deque<Long>> calls = new HashMap<>();
    private final SecureRandom rnd = new SecureRandom();

    public static StagenetStandIn start(int port, long blockMillis) throws Exception { return new StagenetStandIn(port, blockMillis); }

    private StagenetStandIn(int port, long blockMillis) throws Exception {
        mine();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "stand-in-http"); t.setDaemon(true); return t; }));
        http.start();
        // Blocks come on a fixed timer whether or not any transaction waits, whereas Monero's
        // blocks arrive about every two minutes at irregular intervals.
        miner.scheduleAtFixedRate(() -> { try { mine(); } catch (Exception ignored) { } }, blockMillis, blockMillis, TimeUnit.MILLISECONDS);
    }

    public int port() { return http.getAddress().getPort(); }
    public void stop() { miner.shutdownNow(); http.stop(0); }

    public static void main(String[] a) throws Exception {
        StagenetStandIn s = start(a.length > 0 ? Integer.parseInt(a[0]) : 18081, a.length > 1 ? Long.parseLong(a[1]) : 5000);
        System.out.println("stagenet stand-in on http://127.0.0.1:" + s.port());
    }

    // ------------------------------------------------------------------ ledger
    static byte[] keccak(byte[]... parts) {
        KeccakDigest d = new KeccakDigest(256);
        for (byte[] p : parts) d.update(p, 0, p.length);
        byte[] o = new byte[32]; d.doFinal(o, 0); return o;
    }
    static byte[] le8(long v) { byte[] b = new byte[8]; for (int i = 0; i < 8; i++) b[i] = (byte) (v >>> (8 * i)); return b; }
    static String hex(byte[] b) { StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format("%02x", x)); return s.toString(); }
    static byte[] unhex(String s) { byte[] b = new byte[s.length() / 2]; for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16); return b; }
    static String outKey(byte[] t, int i) { return hex(keccak(t, new byte[]{(byte) i})); }
    static byte[] txPub(JSONObject tx) throws Exception { byte[] e = unhex(tx.getString("extra")); if (e.length < 33 || e[0] != 1) throw new IllegalArgumentException("extra"); return Arrays.copyOfRange(e, 1, 33); }
    long tip() { return chain.size() - 1; }

    synchronized void mine() throws Exception {
        Block b = new Block();
        b.height = chain.size(); b.prev = chain.isEmpty() ? hex(new byte[32]) : chain.get(chain.size() - 1).hash;
        b.ts = System.currentTimeMillis() / 1000; b.txs.addAll(pool); pool.clear();
        byte[][] parts = new byte[4 + b.txs.size()][];
        parts[0] = unhex(b.prev); parts[1] = le8(b.height); parts[2] = le8(b.ts);
        for (int i = 0; i < b.txs.size(); i++) parts[4 + i] = unhex(b.txs.get(i));
        byte[] h;
        // With only a zero first byte required, this takes about 256 tries on average; monerod
        // instead checks RandomX proof of work against the network difficulty.
        do { parts[3] = le8(++b.nonce); h = keccak(parts); } while (h[0] != 0);
        b.hash = hex(h);
        for (String id : b.txs) {
            Tx tx = txs.get(id); tx.height = b.height;
            JSONArray in = tx.body.getJSONArray("in"), out = tx.body.getJSONArray("out");
            for (int i = 0; i < in.length(); i++) {
                JSONObject x = in.getJSONObject(i);
                poolKi.remove(x.getString("ki")); spentKi.add(x.getString("ki")); poolP.remove(x.getString("p")); spentP.add(x.getString("p"));
            }
            byte[] t = txPub(tx.body);
            for (int i = 0; i < out.length(); i++) {
                Out o = new Out(); o.address = out.getJSONObject(i).getString("address"); o.amount = out.getJSONObject(i).getLong("amount");
                o.height = b.height; o.txid = id; outs.put(outKey(t, i), o);
            }
        }
        chain.add(b);
    }

    /** Checks and pools a transaction; returns null or the reason it is refused. */
    synchronized String accept(String hexBlob, boolean mint) throws Exception {
        JSONObject tx;
        try { tx = new JSONObject(new String(unhex(hexBlob), StandardCharsets.UTF_8)); txPub(tx); } catch (Exception e) { return "malformed"; }
        String id = hex(keccak(unhex(hexBlob)));
        if (txs.containsKey(id)) return "already known";
        JSONArray in = tx.optJSONArray("in"), out = tx.optJSONArray("out");
        if (tx.optInt("v") != 1 || in == null || out == null || out.length() == 0 || (in.length() == 0) != mint) return "malformed";
        long sumIn = 0, sumOut = 0, fee = tx.optLong("fee", -1);
        Set<String> seen = new HashSet<>();
        // Inputs are taken at face value. Unlike a real Monero transaction there is no ring,
        // signature or range proof, and amounts are plain, so an input passes on its output key,
        // key image and amount alone.
        for (int i = 0; i < in.length(); i++) {
            JSONObject x = in.getJSONObject(i); String p = x.optString("p"), ki = x.optString("ki");
            if (spentKi.contains(ki) || poolKi.contains(ki) || spentP.contains(p) || poolP.contains(p) || !seen.add(p) || !seen.add(ki)) return "double spend";
            Out o = outs.get(p);
            if (o == null) return "unknown input";
            if (o.amount != x.optLong("amount") || tip() + 1 - o.height < MATURE) return "input locked or amount mismatch";
            sumIn += o.amount;
        }
        for (int i = 0; i < out.length(); i++) {
            JSONObject o = out.getJSONObject(i); String a = o.optString("address"); long v = o.optLong("amount");
            // Outputs name a 95-character address beginning with 5 in the clear, so an output to a
            // stagenet subaddress or integrated address is refused here; a real transaction
            // carries only one-time output keys, and monerod checks no address.
            if (a.length() != 95 || a.charAt(0) != '5' || v <= 0) return "bad output";
            sumOut += v;
        }
        // monerod also refuses fees below its per-byte minimum; here any positive fee passes if
        // the sums balance.
        if (!mint && (fee <= 0 || sumIn != sumOut + fee)) return sumOut + fee > sumIn ? "overspend" : "unbalanced";
        for (int i = 0; i < in.length(); i++) { poolKi.add(in.getJSONObject(i).getString("ki")); poolP.add(in.getJSONObject(i).getString("p")); }
        Tx t = new Tx(); t.id = id; t.hex = hexBlob; t.body = tx; txs.put(id, t); pool.add(id);
        return null;
    }

    // ------------------------------------------------------------------ HTTP
    private void handle(HttpExchange ex) {
        int code = 200; Object r;
        try {
            String path = ex.getRequestURI().getPath();
            JSONObject q = readBody(ex.getRequestBody());
            synchronized (this) {
                if (path.endsWith("/json_rpc")) r = jsonRpc(q);
                else if (path.endsWith("/gettransactions")) r = getTransactions(q);
                else if (path.endsWith("/send_raw_transaction")) {
                    String why = accept(q.optString("tx_as_hex"), false);
                    r = why == null ? new JSONObject().put("status", "OK") : new JSONObject().put("status", "Failed").put("reason", why).put("double_spend", why.equals("double spend"));
                } else if (path.endsWith("/is_key_image_spent")) {
                    JSONArray k = q.getJSONArray("key_images"), st = new JSONArray();
                    for (int i = 0; i < k.length(); i++) st.put(spentKi.contains(k.getString(i)) ? 1 : poolKi.contains(k.getString(i)) ? 2 : 0);
                    r = new JSONObject().put("status", "OK").put("spent_status", st);
                } else if (path.endsWith("/pv-funds-status")) {
                    Long wait = limited(q.optString("view"));
                    if (wait != null) { code = 429; r = new JSONObject().put("retry_after", wait); }
                    else r = fundsStatus(q);
                } else if (path.endsWith("/pv-tx-check")) {
                    Tx t = txs.get(q.optString("txid").trim().toLowerCase(Locale.ROOT));
                    String v = t == null ? "missed" : t.height < 0 ? "pending" : "found";
                    r = new JSONObject().put("ok", true).put("verdict", v).put("detail", t == null ? "unknown to the ledger" : t.height < 0 ? "in pool" : "in block " + t.height).put("sources", new JSONArray().put("ledger"));
                } else if (path.endsWith("/faucet/request")) {
                    String a = q.optString("address").trim(); long v = q.optLong("amount");
                    if (v <= 0 || v > MAX_FAUCET) { code = 400; r = new JSONObject().put("ok", false).put("error", "amount out of range"); }
                    else {
                        byte[] t = new byte[32]; rnd.nextBytes(t);
                        String blob = hex(new JSONObject().put("v", 1).put("fee", 0).put("extra", "01" + hex(t)).put("in", new JSONArray())
                            .put("out", new JSONArray().put(new JSONObject().put("address", a).put("amount", v))).toString().getBytes(StandardCharsets.UTF_8));
                        String why = accept(blob, true);
                        if (why != null) { code = 400; r = new JSONObject().put("ok", false).put("error", why); }
                        else {
                            String id = hex(keccak(unhex(blob)));
                            faucetLog.computeIfAbsent(a, x -> new JSONArray()).put(new JSONObject().put("txid", id).put("amount", v).put("ts", System.currentTimeMillis() / 1000));
                            r = new JSONObject().put("ok", true).put("txid", id);
                        }
                    }
                } else if (path.endsWith("/faucet/history")) {
                    r = new JSONObject().put("ok", true).put("items", faucetLog.getOrDefault(q.optString("address").trim(), new JSONArray()));
                } else if (path.endsWith("/xmr-usd")) {
                    int b = Integer.parseInt(chain.get(chain.size() - 1).hash.substring(2, 4), 16);
                    // The rate comes from the tip hash's second byte and stays within 120 to 180,
                    // with no link to a market price.
                    r = new JSONObject().put("ok", true).put("rate", 120 + b * 60 / 255.0).put("height", tip());
                } else { code = 404; r = new JSONObject().put("error", "not found"); }
            }
        } catch (Exception e) { code = 400; r = "{\"ok\":false,\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}"; }
        try (OutputStream os = ex.getResponseBody()) {
            byte[] b = r.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(code, b.length); os.write(b);
        } catch (Exception ignored) { }
    }

    private static JSONObject readBody(InputStream in) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream(); in.transferTo(o);
        String s = o.toString(StandardCharsets.UTF_8).trim();
        return s.isEmpty() ? new JSONObject() : new JSONObject(s);
    }

    private JSONObject header(Block b) throws Exception {
        // A monerod header also carries difficulty, reward, version numbers and sizes; these
        // headers have none of them.
        return new JSONObject().put("height", b.height).put("hash", b.hash).put("prev_hash", b.prev).put("timestamp", b.ts)
            .put("nonce", b.nonce).put("num_txes", b.txs.size()).put("depth", tip() - b.height);
    }

    private JSONObject jsonRpc(JSONObject q) throws Exception {
        String m = q.optString("method"); JSONObject p = q.optJSONObject("params"); if (p == null) p = new JSONObject();
        JSONObject res = new JSONObject().put("status", "OK");
        switch (m) {
            case "get_block_count": res.put("count", chain.size()); break;
            case "get_block": {
                long h = p.optLong("height", -1);
                if (h < 0 || h > tip()) return rpcError(q, "height out of range");
                // monerod's get_block also returns the block blob, its JSON form and the miner
                // transaction hash; here only the header and the transaction hashes come back.
                Block b = chain.get((int) h); res.put("block_header", header(b));
                if (!b.txs.isEmpty()) res.put("tx_hashes", new JSONArray(b.txs));
                break;
            }
            case "get_block_headers_range": {
                long s = p.optLong("start_height", -1), e = p.optLong("end_height", -1);
                if (s < 0 || e < s || e > tip()) return rpcError(q, "range out of bounds");
                JSONArray hs = new JSONArray(); for (long h = s; h <= e; h++) hs.put(header(chain.get((int) h)));
                res.put("headers", hs); break;
            }
            default: return rpcError(q, "method not found");
        }
        return new JSONObject().put("jsonrpc", "2.0").put("id", q.opt("id")).put("result", res);
    }

    private static JSONObject rpcError(JSONObject q, String msg) throws Exception {
        return new JSONObject().put("jsonrpc", "2.0").put("id", q.opt("id")).put("error", new JSONObject().put("code", -1).put("message", msg));
    }

    private JSONObject getTransactions(JSONObject q) throws Exception {
        JSONArray hs = q.optJSONArray("txs_hashes"), found = new JSONArray(), missed = new JSONArray();
        for (int i = 0; hs != null && i < hs.length(); i++) {
            Tx t = txs.get(hs.getString(i));
            if (t == null) missed.put(hs.getString(i));
            else found.put(new JSONObject().put("tx_hash", t.id).put("as_hex", t.hex).put("block_height", t.height).put("in_pool", t.height < 0));
        }
        JSONObject r = new JSONObject().put("status", "OK").put("missed_tx", missed);
        if (found.length() > 0) r.put("txs", found);
        return r;
    }

    private Long limited(String view) {
        long now = System.currentTimeMillis();
        Deque<Long> d = calls.computeIfAbsent(view, x -> new ArrayDeque<>());
        while (!d.isEmpty() && now - d.peekFirst() > 10_000) d.pollFirst();
        if (d.size() >= 20) return Math.max(1, (10_000 - (now - d.peekFirst())) / 1000 + 1);
        d.addLast(now); return null;
    }

    /** Phase A: outputs to the address in the window; phase B (outs = [[p, ki]]): with key-image status. */
    private JSONObject fundsStatus(JSONObject q) throws Exception {
        if (!q.optString("view").matches("[0-9a-f]{64}")) throw new IllegalArgumentException("bad view key");
        String addr = q.optString("address");
        long to = q.optLong("scan_to", 0); if (to <= 0 || to > tip()) to = tip();
        long from = Math.max(0, Math.min(q.optLong("scan_from", 0), to));
        Map<String, String> ki = new HashMap<>();
        JSONArray kiOuts = q.optJSONArray("outs");
        for (int i = 0; kiOuts != null && i < kiOuts.length(); i++) ki.put(kiOuts.getJSONArray(i).getString(0), kiOuts.getJSONArray(i).getString(1));
        long unlocked = 0, locked = 0, spent = 0, pooled = 0, toUnlock = 0;
        JSONArray inc = new JSONArray();
        for (long h = from; h <= to; h++) for (String id : chain.get((int) h).txs) {
            JSONObject tx = txs.get(id).body; byte[] t = txPub(tx);
            JSONArray in = tx.getJSONArray("in"), out = tx.getJSONArray("out");
            boolean self = false;
            for (int i = 0; i < in.length(); i++) { Out o = outs.get(in.getJSONObject(i).getString("p")); self |= o != null && o.address.equals(addr); }
            for (int i = 0; i < out.length(); i++) {
                if (!out.getJSONObject(i).getString("address").equals(addr)) continue;
                String p = outKey(t, i); long v = out.getJSONObject(i).getLong("amount"), conf = tip() + 1 - h;
                boolean mature = conf >= MATURE; String k = ki.get(p);
                int st = k == null ? 0 : spentKi.contains(k) ? 1 : poolKi.contains(k) ? 2 : 0;
                if (st == 1) spent += v; else if (st == 2) pooled += v; else if (mature) unlocked += v;
                else { locked += v; toUnlock = Math.max(toUnlock, MATURE - conf); }
                inc.put(new JSONObject().put("amount_piconero", v).put("block", h).put("confirmations", conf).put("mature", mature)
                    .put("eta_min", mature ? 0 : (MATURE - conf) * 2).put("self", self).put("ki_status", st)
                    .put("ki_ref", k == null ? "" : k.substring(0, 16)).put("t", hex(t)).put("p", p));
            }
        }
        return new JSONObject().put("ok", true).put("height", tip()).put("unlocked_piconero", unlocked).put("locked_piconero", locked)
            .put("blocks_to_unlock", toUnlock).put("ki_checked", kiOuts != null).put("spent_piconero", spent)
            .put("mempool_spent_piconero", pooled).put("incoming", inc);
    }
}

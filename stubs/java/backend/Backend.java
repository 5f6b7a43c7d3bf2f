// Replacement of the app's backend for tests and the start: the in-memory state (users, tokens,
// friendships, posts, comments, reports, conversations, media files) and the answer to each API call.
package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import backend.BackendServer.Reply;
import backend.BackendServer.Request;
import backend.BackendServer.Upload;

import static backend.BackendServer.done;
import static backend.BackendServer.json;

class Backend {

    static final int PAGE_SIZE = 10;

    static class User {
        int id;
        String userName, email, password, fullName, job, address, image, cover, date, regID;
        String status = "offline";
        boolean deactivated;
    }

    static class Post {
        int id, holderID;
        String status, type, file, thumbnail, place, date;
        Map<String, Object> link;
        final Set<Integer> likes = new LinkedHashSet<>();
    }

    static class Comment {
        int id, feedID, holderID, edited;
        String text, date;
    }

    static class Conversation {
        int id, a, b, last;
    }

    static class Message {
        int id, conversationID, holderID, status;
        String reply, image, date;
    }

    static class StoredFile {
        final String folder, contentType;
        final byte[] bytes;

        StoredFile(String folder, String contentType, byte[] bytes) {
            this.folder = folder;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private final BackendServer server;
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Set<String> friends = new HashSet<>();   // "a:b" with a < b
    private final Set<String> requests = new HashSet<>();  // "from>to"
    private final Set<String> blocks = new HashSet<>();    // "from>to"
    private final Map<Integer, Post> posts = new LinkedHashMap<>();
    private final Map<Integer, Comment> comments = new LinkedHashMap<>();
    private final List<Map<String, Object>> reports = new ArrayList<>();
    private final List<Map<String, Object>> ratings = new ArrayList<>();
    private final Map<Integer, Conversation> conversations = new LinkedHashMap<>();
    private final Map<Integer, Message> messages = new LinkedHashMap<>();
    private final Map<String, StoredFile> files = new HashMap<>();
    private final Map<String, String> maps = new HashMap<>();  // map image name -> place name
    private final List<Object[]> places = new ArrayList<>();  // {name, lat, lon}
    private final String terms;

    Backend(BackendServer server) {
        this.server = server;
        terms = resource("/backend/terms.html").replaceFirst("(?s)^<!--.*?-->\\s*", "");
        for (String line : resource("/backend/places.csv").split("\n")) {
            String[] f = line.trim().split(",");
            if (f.length == 3 && !line.startsWith("#") && !f[0].equals("name")) {
                places.add(new Object[]{f[0], Double.parseDouble(f[1]), Double.parseDouble(f[2])});
            }
        }
    }

    // ---- helpers used by BackendServer's direct test calls ----

    synchronized int register(String userName, String email, String password, String fullName, String job, String address) {
        User u = new User();
        u.id = nextId++;
        u.userName = userName;
        u.email = email;
        u.password = password;
        u.fullName = fullName;
        u.job = job;
        u.address = address;
        u.date = now();
        users.put(u.id, u);
        return u.id;
    }

    synchronized String newToken(int userID) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder t = new StringBuilder();
        for (byte x : b) {
            t.append(String.format("%02x", x));
        }
        tokens.put(t.toString(), userID);
        return t.toString();
    }

    synchronized void makeFriends(int a, int b) {
        friends.add(pair(a, b));
    }

    synchronized String regID(int userID) {
        User u = users.get(userID);
        return u == null ? null : u.regID;
    }

    synchronized List<Map<String, Object>> reports() {
        return new ArrayList<>(reports);
    }

    synchronized List<Map<String, Object>> ratings() {
        return new ArrayList<>(ratings);
    }

    // ---- routing ----

    synchronized Reply handle(Request r) {
        String p = r.path;
        if (p.startsWith("image/") || p.startsWith("video/")) {
            StoredFile f = files.get(p.substring(p.lastIndexOf('/') + 1));
            boolean ok = f != null && (p.startsWith("image/") ? f.folder.startsWith("image/") : f.folder.equals("video/"));
            return ok ? new Reply(200, f.contentType, f.bytes) : json(404, BackendServer.error("No such file"));
        }
        if (p.startsWith("map/") && p.endsWith(".png")) {
            String place = maps.get(p.substring(4, p.length() - 4));
            return place == null ? json(404, BackendServer.error("No such map"))
                    : new Reply(200, "image/png", png(400, 200, 0xFF000000 | place.hashCode()));
        }
        switch (p) {
            case "login": return login(r);
            case "register": return registerCall(r);
            case "terms": return json(done(true, terms));
            case "map/get": return mapImage(r);
            case "users/password/reset": return resetPassword(r);
        }
        if (p.startsWith("place/")) {
            return place(p);
        }
        Integer me = r.token == null ? null : tokens.get(r.token);
        if (me == null || users.get(me) == null || users.get(me).deactivated) {
            return json(401, BackendServer.error("Please sign in"));
        }
        switch (p) {
            case "users/info": return userInfo(me, users.get(r.getInt("userID")));
            case "users/mention": return mention(me, r.get("UserName"));
            case "friends/list": return userList(me, r, u -> isFriend(me, u.id) && !blockedEitherWay(me, u.id));
            case "friends/chat": return userList(me, r, u -> isFriend(me, u.id) && !blockedEitherWay(me, u.id));
            case "friends/user": {
                int of = r.getInt("userID");
                return userList(me, r, u -> isFriend(of, u.id) && !blockedEitherWay(of, u.id));
            }
            case "requests/sent": return userList(me, r, u -> requests.contains(me + ">" + u.id));
            case "requests/new": return userList(me, r, u -> requests.contains(u.id + ">" + me));
            case "blocked/list": return userList(me, r, u -> blocks.contains(me + ">" + u.id));
            case "users/search": return search(me, r.get("query"));
            case "requests/send": return sendRequest(me, r.getInt("userID"));
            case "requests/cancel": return removeRelation(requests, me + ">" + r.getInt("userID"), "Friend request cancelled", "There is no request to cancel");
            case "requests/accept": return accept(me, r.getInt("userID"));
            case "requests/decline": return removeRelation(requests, r.getInt("userID") + ">" + me, "Friend request declined", "There is no request to decline");
            case "friends/remove": return removeRelation(friends, pair(me, r.getInt("userID")), "Removed from your friends", "You are not friends");
            case "blocked/add": return block(me, r.getInt("userID"));
            case "blocked/remove": return removeRelation(blocks, me + ">" + r.getInt("userID"), "User unblocked", "This user is not blocked");
            case "users/update": return updateProfile(users.get(me), r);
            case "users/regid": users.get(me).regID = r.get("regID"); return json(done(true, "Registration id saved"));
            case "users/online": users.get(me).status = "online"; return json(done(true, "online"));
            case "users/offline": users.get(me).status = "offline"; return json(done(true, "offline"));
            case "users/deactivate": return deactivate(me);
            case "users/rating": return rating(me, r);
            case "posts/publish": return publish(me, r);
            case "posts/single": {
                Post post = posts.get(r.getInt("feedID"));
                return post == null ? json(404, BackendServer.error("Post not found")) : json(post(me, post));
            }
            case "posts/user": {
                int of = r.getInt("userID");
                return postList(me, r, post -> post.holderID == of);
            }
            case "posts/gallery": {
                int of = r.getInt("userID");
                return postList(me, r, post -> post.holderID == of && post.file != null);
            }
            case "posts/favorites": return postList(me, r, post -> post.likes.contains(me));
            case "posts/like": return like(me, r.getInt("feedID"), true);
            case "posts/unlike": return like(me, r.getInt("feedID"), false);
            case "posts/edit": return editPost(me, r);
            case "posts/delete": return deletePost(me, r.getInt("feedID"));
            case "comments/list": return commentList(r.getInt("feedID"));
            case "comments/add": return addComment(me, r);
            case "comments/edit": return editComment(me, r);
            case "comments/delete": return deleteComment(me, r.getInt("commentID"));
            case "reports/comment": return report(me, "comment", r.getInt("commentID"), comments.containsKey(r.getInt("commentID")), r);
            case "reports/post": return report(me, "post", r.getInt("feedID"), posts.containsKey(r.getInt("feedID")), r);
            case "conversations/list": return conversationList(me, r.getInt("page"), null);
            case "conversations/search": return conversationList(me, 0, r.get("query") == null ? "" : r.get("query"));
            case "conversations/delete": return deleteConversation(me, r);
            case "messages/list": return messageList(me, r);
            case "messages/add": return addMessage(me, r);
            case "messages/seen": return seen(me, r);
        }
        return json(404, BackendServer.error("Unknown call " + p));
    }

    // ---- authentication, global ----

    private Reply login(Request r) {
        String name = r.get("UserName");
        Map<String, Object> m = new LinkedHashMap<>();
        User u = null;
        for (User x : users.values()) {
            if (x.userName.equalsIgnoreCase(String.valueOf(name)) || x.email.equalsIgnoreCase(String.valueOf(name))) {
                u = x;
            }
        }
        if (u == null || !u.password.equals(r.get("UserPassword"))) {
            m.put("success", false);
            m.put("message", "Wrong user name or password");
        } else if (u.deactivated) {
            m.put("success", false);
            m.put("message", "This account has been deactivated");
        } else {
            u.status = "online";
            m.put("success", true);
            m.put("token", newToken(u.id));
            m.put("userID", u.id);
            m.put("message", "Welcome back, " + u.fullName);
        }
        return json(m);
    }

    private Reply registerCall(Request r) {
        String name = trim(r.get("UserName"));
        String email = trim(r.get("UserEmail"));
        String password = trim(r.get("UserPassword"));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", false);
        if (name.isEmpty() || email.isEmpty() || password.isEmpty()) {
            m.put("message", "User name, email and password are required");
        } else if (byName(name) != null) {
            m.put("message", "The user name " + name + " is taken");
        } else if (byEmail(email) != null) {
            m.put("message", "The email " + email + " is already registered");
        } else {
            register(name, email, password, trim(r.get("FullName")), trim(r.get("UserJob")), trim(r.get("UserAddress")));
            m.put("success", true);
            m.put("message", "Account " + name + " created, you can sign in now");
        }
        return json(m);
    }

    private Reply resetPassword(Request r) {
        String email = trim(r.get("UserEmail"));
        if (email.isEmpty()) {
            return json(done(false, "Please enter your email"));
        }
        User u = byEmail(email);
        return u == null ? json(done(false, "No account is registered with " + email))
                : json(done(true, "Instructions to reset your password were sent to " + u.email));
    }

    private Reply place(String p) {
        String[] f = p.split("/");
        double lon, lat;
        try {
            lon = Double.parseDouble(f[1]);
            lat = Double.parseDouble(f[2]);
        } catch (RuntimeException e) {
            return json(400, BackendServer.error("Bad location"));
        }
        Object[] best = null;
        double bestD = Double.MAX_VALUE;
        for (Object[] pl : places) {
            double dy = (Double) pl[1] - lat;
            double dx = ((Double) pl[2] - lon) * Math.cos(Math.toRadians(lat));
            if (dx * dx + dy * dy < bestD) {
                bestD = dx * dx + dy * dy;
                best = pl;
            }
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("place", best == null ? null : best[0]);
        return json(m);
    }

    private Reply mapImage(Request r) {
        String place = trim(r.get("place_name"));
        if (place.isEmpty()) {
            return json(done(false, "No place given"));
        }
        String name = "map" + nextId++ + "_" + hex(4);
        maps.put(name, place);
        return json(done(true, server.baseUrl() + "map/" + name + ".png"));
    }

    // ---- users ----

    private Map<String, Object> user(int me, User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", u.id);
        m.put("FullName", u.fullName);
        m.put("UserName", u.userName);
        m.put("UserJob", u.job);
        m.put("UserAddress", u.address);
        m.put("UserImage", u.image);
        m.put("UserCover", u.cover);
        if (u.id == me) {
            m.put("UserEmail", u.email);
        }
        // A block hides the friendship (as in the friends lists) until it is lifted; the profile's
        // options then offer UnBlock rather than UnFriend/Block.
        m.put("Friends", isFriend(me, u.id) && !blockedEitherWay(me, u.id));
        m.put("Blocked", blocks.contains(me + ">" + u.id));
        m.put("BlockedRequest", blocks.contains(u.id + ">" + me));
        m.put("Pending", requests.contains(me + ">" + u.id));
        m.put("PendingRequest", requests.contains(u.id + ">" + me));
        int feeds = 0;
        for (Post p : posts.values()) {
            feeds += p.holderID == u.id ? 1 : 0;
        }
        m.put("FeedsCounter", feeds);
        m.put("Mine", u.id == me);
        m.put("UserStatus", u.status);
        int count = 0;
        for (User x : users.values()) {
            count += isFriend(u.id, x.id) ? 1 : 0;
        }
        m.put("FriendsCounter", count);
        m.put("Date", u.date);
        return m;
    }

    private Reply userInfo(int me, User u) {
        return u == null || u.deactivated ? json(404, BackendServer.error("User not found")) : json(user(me, u));
    }

    private Reply mention(int me, String name) {
        User u = byName(trim(name));
        if (u == null || u.deactivated) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", 0);
            return json(m);
        }
        return json(user(me, u));
    }

    private Reply userList(int me, Request r, Predicate<User> filter) {
        List<Object> out = new ArrayList<>();
        for (User u : users.values()) {
            if (!u.deactivated && filter.test(u)) {
                out.add(user(me, u));
            }
        }
        return json(page(out, r.getInt("page")));
    }

    private Reply search(int me, String query) {
        String q = trim(query).toLowerCase(Locale.ROOT);
        List<Object> out = new ArrayList<>();
        for (User u : users.values()) {
            if (u.id == me || u.deactivated || q.isEmpty() || blocks.contains(u.id + ">" + me)) {
                continue;
            }
            boolean match = q.equals("suggestions")
                    ? !isFriend(me, u.id) && !blockedEitherWay(me, u.id)
                    : u.userName.toLowerCase(Locale.ROOT).contains(q) || String.valueOf(u.fullName).toLowerCase(Locale.ROOT).contains(q);
            if (match && out.size() < PAGE_SIZE) {
                out.add(user(me, u));
            }
        }
        return json(out);
    }

    private Reply sendRequest(int me, int to) {
        User u = users.get(to);
        if (u == null || u.deactivated || to == me) {
            return json(done(false, "User not found"));
        }
        if (isFriend(me, to)) {
            return json(done(false, "You are already friends with " + u.fullName));
        }
        if (blockedEitherWay(me, to)) {
            return json(done(false, "You can't send a request to " + u.fullName));
        }
        if (requests.contains(me + ">" + to)) {
            return json(done(false, "Request already sent to " + u.fullName));
        }
        if (requests.contains(to + ">" + me)) {
            return json(done(false, u.fullName + " already sent you a request"));
        }
        requests.add(me + ">" + to);
        return json(done(true, "Friend request sent to " + u.fullName));
    }

    private Reply accept(int me, int from) {
        if (!requests.remove(from + ">" + me)) {
            return json(done(false, "There is no request to accept"));
        }
        friends.add(pair(me, from));
        return json(done(true, "You are now friends with " + users.get(from).fullName));
    }

    private Reply block(int me, int who) {
        if (users.get(who) == null || who == me) {
            return json(done(false, "User not found"));
        }
        blocks.add(me + ">" + who);
        requests.remove(me + ">" + who);
        requests.remove(who + ">" + me);
        return json(done(true, users.get(who).fullName + " is blocked"));
    }

    private Reply removeRelation(Set<String> set, String key, String ok, String refused) {
        return json(set.remove(key) ? done(true, ok) : done(false, refused));
    }

    private Reply updateProfile(User u, Request r) {
        String name = trim(r.get("UserName"));
        String email = trim(r.get("UserEmail"));
        User other = byName(name);
        if (!name.isEmpty() && other != null && other != u) {
            return json(done(false, "The user name " + name + " is taken"));
        }
        other = byEmail(email);
        if (!email.isEmpty() && other != null && other != u) {
            return json(done(false, "The email " + email + " is already registered"));
        }
        u.userName = name.isEmpty() ? u.userName : name;
        u.email = email.isEmpty() ? u.email : email;
        u.password = trim(r.get("UserPassword")).isEmpty() ? u.password : trim(r.get("UserPassword"));
        u.fullName = trim(r.get("FullName")).isEmpty() ? u.fullName : trim(r.get("FullName"));
        u.job = trim(r.get("UserJob")).isEmpty() ? u.job : trim(r.get("UserJob"));
        u.address = trim(r.get("UserAddress")).isEmpty() ? u.address : trim(r.get("UserAddress"));
        if (r.files.containsKey("UserImage")) {
            u.image = store("image/profile/", r.files.get("UserImage"));
        }
        if (r.files.containsKey("UserCover")) {
            u.cover = store("image/cover/", r.files.get("UserCover"));
        }
        return json(done(true, "Profile updated"));
    }

    private Reply deactivate(int me) {
        User u = users.get(me);
        u.deactivated = true;
        u.status = "offline";
        tokens.values().removeIf(id -> id == me);
        return json(done(true, "Your account has been deactivated"));
    }

    private Reply rating(int me, Request r) {
        Map<String, Object> m = new LinkedHashMap<>();
        double value;
        try {
            value = Double.parseDouble(trim(r.get("Rating")));
        } catch (RuntimeException e) {
            value = -1;
        }
        if (value < 0 || value > 5) {
            m.put("success", false);
            m.put("message", "Please choose a rating from 0 to 5");
            return json(m);
        }
        Map<String, Object> feedback = new LinkedHashMap<>();
        feedback.put("userID", me);
        feedback.put("UserName", r.get("UserName"));
        feedback.put("Rating", value);
        feedback.put("Message", r.get("Message"));
        ratings.add(feedback);
        m.put("success", true);
        m.put("message", "Thank you for your feedback (" + r.get("Rating") + "/5), " + users.get(me).fullName);
        return json(m);
    }

    // ---- posts and comments ----

    private static final Pattern YOUTUBE = Pattern.compile(
            "(?:youtube\\.com/watch\\?(?:\\S*&)?v=|youtu\\.be/|youtube\\.com/embed/)([A-Za-z0-9_-]{6,})");
    private static final Pattern URL = Pattern.compile("https?://\\S+");

    private Reply publish(int me, Request r) {
        String status = trim(r.get("FeedStatus"));
        Upload file = r.files.get("FeedFile");
        if (status.isEmpty() && file == null) {
            return json(done(false, "Write something or attach a photo or video"));
        }
        Post p = new Post();
        p.type = "0";
        if (file != null) {
            if (file.contentType.startsWith("image/")) {
                p.type = "1";
                p.file = store("image/home/", file);
            } else if (file.contentType.startsWith("video/")) {
                p.type = "2";
                p.file = store("video/", file);
                p.thumbnail = store("image/home/", new Upload("image/png", "thumb.png", png(320, 180, 0xFF404040)));
            } else {
                return json(done(false, "Only photos and videos can be posted"));
            }
        }
        p.id = nextId++;
        p.holderID = me;
        p.status = status;
        p.place = trim(r.get("Place")).isEmpty() ? null : trim(r.get("Place"));
        p.date = now();
        p.link = link(status);
        posts.put(p.id, p);
        return json(done(true, "Post published"));
    }

    private Map<String, Object> link(String status) {
        Map<String, Object> m = new LinkedHashMap<>();
        Matcher y = YOUTUBE.matcher(status);
        Matcher u = URL.matcher(status);
        if (y.find()) {
            m.put("type", "youtube");
            m.put("link", y.group(1));
            m.put("title", "YouTube video " + y.group(1));
            m.put("desc", "YouTube");
            m.put("image", server.baseUrl() + "image/home/"
                    + store("image/home/", new Upload("image/png", "youtube.png", png(480, 360, 0xFFCC0000))));
        } else if (u.find()) {
            String url = u.group();
            m.put("type", "link");
            m.put("link", url);
            m.put("title", url.replaceFirst("https?://", "").replaceFirst("[/?#].*", ""));
            m.put("desc", url);
        } else {
            return null;
        }
        return m;
    }

    private Map<String, Object> post(int me, Post p) {
        User h = users.get(p.holderID);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", p.id);
        m.put("Date", p.date);
        m.put("FeedStatus", p.status);
        m.put("FeedType", p.type);
        m.put("FeedFile", p.file);
        m.put("FeedVideoThumbnail", p.thumbnail);
        int count = 0;
        for (Comment c : comments.values()) {
            count += c.feedID == p.id ? 1 : 0;
        }
        m.put("Comments", count);
        m.put("Likes", p.likes.size());
        m.put("Liked", p.likes.contains(me));
        m.put("holderImage", h.image);
        m.put("holderFullName", h.fullName);
        m.put("holderUserName", h.userName);
        m.put("holderID", h.id);
        m.put("Privacy", 0);
        m.put("Link", p.link);
        m.put("Place", p.place);
        return m;
    }

    private Reply postList(int me, Request r, Predicate<Post> filter) {
        List<Object> out = new ArrayList<>();
        List<Post> all = new ArrayList<>(posts.values());
        for (int i = all.size() - 1; i >= 0; i--) {
            if (filter.test(all.get(i))) {
                out.add(post(me, all.get(i)));
            }
        }
        return json(page(out, r.getInt("page")));
    }

    private Reply like(int me, int feedID, boolean like) {
        Post p = posts.get(feedID);
        if (p == null) {
            return json(done(false, "Post not found"));
        }
        if (like ? !p.likes.add(me) : !p.likes.remove(me)) {
            return json(done(false, like ? "You already like this post" : "You don't like this post"));
        }
        return json(done(true, like ? "Liked" : "Unliked"));
    }

    private Reply editPost(int me, Request r) {
        Post p = posts.get(r.getInt("feedID"));
        if (p == null || p.holderID != me) {
            return json(done(false, p == null ? "Post not found" : "You can only edit your own posts"));
        }
        p.status = trim(r.get("FeedStatus"));
        p.link = link(p.status);
        return json(done(true, "Post updated"));
    }

    private Reply deletePost(int me, int feedID) {
        Post p = posts.get(feedID);
        if (p == null || p.holderID != me) {
            return json(done(false, p == null ? "Post not found" : "You can only delete your own posts"));
        }
        posts.remove(feedID);
        comments.values().removeIf(c -> c.feedID == feedID);
        return json(done(true, "Post deleted"));
    }

    private Reply commentList(int feedID) {
        List<Object> out = new ArrayList<>();
        for (Comment c : comments.values()) {
            if (c.feedID != feedID) {
                continue;
            }
            User h = users.get(c.holderID);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", c.id);
            m.put("Date", c.date);
            m.put("Comment", c.text);
            m.put("holderImage", h.image);
            m.put("holderFullName", h.fullName);
            m.put("holderUserName", h.userName);
            m.put("holderID", h.id);
            m.put("Edited", c.edited);
            out.add(m);
        }
        return json(out);
    }

    private Reply addComment(int me, Request r) {
        String text = trim(r.get("Comment"));
        if (!posts.containsKey(r.getInt("feedID")) || text.isEmpty()) {
            return json(done(false, text.isEmpty() ? "Write a comment first" : "Post not found"));
        }
        Comment c = new Comment();
        c.id = nextId++;
        c.feedID = r.getInt("feedID");
        c.holderID = me;
        c.text = text;
        c.date = now();
        comments.put(c.id, c);
        return json(done(true, "Comment added"));
    }

    private Reply editComment(int me, Request r) {
        Comment c = comments.get(r.getInt("commentID"));
        String text = trim(r.get("Comment"));
        if (c == null || c.holderID != me || text.isEmpty()) {
            return json(done(false, c == null ? "Comment not found" : "You can only edit your own comments"));
        }
        c.text = text;
        c.edited = 1;
        return json(done(true, "Comment updated"));
    }

    private Reply deleteComment(int me, int commentID) {
        Comment c = comments.get(commentID);
        if (c == null || (c.holderID != me && posts.get(c.feedID).holderID != me)) {
            return json(done(false, c == null ? "Comment not found" : "You can't delete this comment"));
        }
        comments.remove(commentID);
        return json(done(true, "Comment deleted"));
    }

    private Reply report(int me, String kind, int id, boolean exists, Request r) {
        if (!exists) {
            return json(done(false, "The " + kind + " was not found"));
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("reporterID", me);
        m.put(kind + "ID", id);
        m.put("reason", r.get("reason"));
        m.put("description", r.get("description"));
        reports.add(m);
        return json(done(true, "Thank you, the " + kind + " has been reported"));
    }

    // ---- conversations and messages ----

    private Conversation conversation(int me, int conversationID, int recipientID) {
        Conversation c = conversations.get(conversationID);
        if (c != null && (c.a == me || c.b == me)) {
            return c;
        }
        if (conversationID != 0) {
            return null;
        }
        for (Conversation x : conversations.values()) {
            if ((x.a == me && x.b == recipientID) || (x.b == me && x.a == recipientID)) {
                return x;
            }
        }
        return null;
    }

    private Reply conversationList(int me, int page, String query) {
        List<Conversation> mine = new ArrayList<>();
        for (Conversation c : conversations.values()) {
            if ((c.a == me || c.b == me) && c.last != 0) {
                mine.add(c);
            }
        }
        mine.sort((x, y) -> y.last - x.last);
        List<Object> out = new ArrayList<>();
        for (Conversation c : mine) {
            User other = users.get(c.a == me ? c.b : c.a);
            String q = query == null ? null : query.trim().toLowerCase(Locale.ROOT);
            if (q != null && !other.userName.toLowerCase(Locale.ROOT).contains(q)
                    && !String.valueOf(other.fullName).toLowerCase(Locale.ROOT).contains(q)) {
                continue;
            }
            Message last = messages.get(c.last);
            int unread = 0;
            for (Message m : messages.values()) {
                unread += m.conversationID == c.id && m.holderID != me && m.status == 0 ? 1 : 0;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("conversationID", c.id);
            m.put("recipientID", other.id);
            m.put("RecipientUserName", other.userName);
            m.put("LastMessage", last.reply.isEmpty() && last.image != null ? "Photo" : last.reply);
            m.put("MessageDate", last.date);
            m.put("Status", last.holderID != me && last.status == 0 ? "0" : "1");
            m.put("UnreadMessageCounter", String.valueOf(unread));
            m.put("UserStatus", other.status);
            m.put("RecipientImage", other.image);
            out.add(m);
        }
        return json(query == null ? page(out, page) : out);
    }

    private Reply messageList(int me, Request r) {
        Conversation c = conversation(me, r.getInt("conversationID"), r.getInt("recipientID"));
        List<Object> out = new ArrayList<>();
        for (Message msg : messages.values()) {
            if (c == null || msg.conversationID != c.id) {
                continue;
            }
            User h = users.get(msg.holderID);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", msg.id);
            m.put("Date", msg.date);
            m.put("reply", msg.reply);
            m.put("holderImage", h.image);
            m.put("holderFullName", h.fullName);
            m.put("holderUsername", h.userName);
            m.put("conversationID", msg.conversationID);
            m.put("holderID", h.id);
            m.put("image", msg.image);
            m.put("Status", msg.status);
            out.add(m);
        }
        return json(out);
    }

    private Reply addMessage(int me, Request r) {
        String reply = trim(r.get("reply"));
        Upload image = r.files.get("image");
        int conversationID = r.getInt("conversationID");
        Conversation c = conversation(me, conversationID, r.getInt("recipientID"));
        int to = c != null ? (c.a == me ? c.b : c.a) : r.getInt("recipientID");
        User u = users.get(to);
        if (u == null || to == me || (c == null && conversationID != 0)) {
            return json(done(false, "Recipient not found"));
        }
        if (blockedEitherWay(me, to)) {
            return json(done(false, "You can't message " + u.fullName));
        }
        if (reply.isEmpty() && image == null) {
            return json(done(false, "The message is empty"));
        }
        if (c == null) {
            c = new Conversation();
            c.id = nextId++;
            c.a = me;
            c.b = to;
            conversations.put(c.id, c);
        }
        Message m = new Message();
        m.id = nextId++;
        m.conversationID = c.id;
        m.holderID = me;
        m.reply = reply;
        m.image = image == null ? null : store("image/home/", image);
        m.date = now();
        messages.put(m.id, m);
        c.last = m.id;
        return json(done(true, "Message sent"));
    }

    private Reply seen(int me, Request r) {
        Conversation c = conversation(me, r.getInt("conversationID"), r.getInt("recipientID"));
        if (c == null) {
            return json(done(false, "Conversation not found"));
        }
        for (Message m : messages.values()) {
            if (m.conversationID == c.id && m.holderID != me) {
                m.status = 1;
            }
        }
        return json(done(true, "Messages seen"));
    }

    private Reply deleteConversation(int me, Request r) {
        Conversation c = conversation(me, r.getInt("conversationID"), r.getInt("recipientID"));
        if (c == null) {
            return json(done(false, "Conversation not found"));
        }
        conversations.remove(c.id);
        messages.values().removeIf(m -> m.conversationID == c.id);
        return json(done(true, "Conversation deleted"));
    }

    // ---- small helpers ----

    private boolean isFriend(int a, int b) {
        return friends.contains(pair(a, b));
    }

    private boolean blockedEitherWay(int a, int b) {
        return blocks.contains(a + ">" + b) || blocks.contains(b + ">" + a);
    }

    private static String pair(int a, int b) {
        return Math.min(a, b) + ":" + Math.max(a, b);
    }

    private User byName(String name) {
        for (User u : users.values()) {
            if (u.userName.equalsIgnoreCase(name)) {
                return u;
            }
        }
        return null;
    }

    private User byEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    private static List<Object> page(List<Object> all, int page) {
        int from = (Math.max(page, 1) - 1) * PAGE_SIZE;
        return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + PAGE_SIZE)));
    }

    /** Stores an upload under a unique name and answers that name. */
    private String store(String folder, Upload up) {
        String ext = up.fileName != null && up.fileName.matches(".*\\.[A-Za-z0-9]{1,5}")
                ? up.fileName.substring(up.fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)
                : up.contentType.replaceFirst(".*/", "").replaceAll("[^A-Za-z0-9]", "");
        String name = folder.replace("/", "_") + nextId++ + "_" + hex(4) + "." + (ext.isEmpty() ? "bin" : ext);
        files.put(name, new StoredFile(folder, up.contentType, up.bytes));
        return name;
    }

    private String hex(int bytes) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            s.append(String.format("%02x", random.nextInt(256)));
        }
        return s.toString();
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
    }

    private static String resource(String name) {
        try (InputStream in = Backend.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalStateException("Missing data file " + name);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A plain one-colour PNG with a darker frame. */
    static byte[] png(int w, int h, int argb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0);
                for (int x = 0; x < w; x++) {
                    boolean frame = x < 4 || y < 4 || x >= w - 4 || y >= h - 4;
                    int c = frame ? (argb >> 1) & 0x7F7F7F : argb;
                    raw.write((c >> 16) & 0xFF);
                    raw.write((c >> 8) & 0xFF);
                    raw.write(c & 0xFF);
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw.toByteArray());
            deflater.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!deflater.finished()) {
                z.write(buf, 0, deflater.deflate(buf));
            }
            deflater.end();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            byte[] ihdr = new byte[13];
            int[] v = {w >>> 24, w >>> 16, w >>> 8, w, h >>> 24, h >>> 16, h >>> 8, h, 8, 2, 0, 0, 0};
            for (int i = 0; i < 13; i++) {
                ihdr[i] = (byte) v[i];
            }
            chunk(out, "IHDR", ihdr);
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, data.length);
        out.write(t);
        out.write(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}

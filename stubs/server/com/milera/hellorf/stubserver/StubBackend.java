// Stand-in for the app's backend (state and endpoints, in memory): passport, profile review, uploads, pictures, sales.
package com.milera.hellorf.stubserver;

import com.google.gson.Gson;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class StubBackend {

    private static final String[] STATUS_NAMES = {"待审核", "已通过", "未通过"};
    private static final String THIRD_TAKEN = "该第三方账号已绑定其他账号";

    private final Gson mGson = new Gson();
    private final SecureRandom mRandom = new SecureRandom();
    private final List<Category> mRegions = Arrays.asList(
            new Category(2, "北京", 0, 0, new Category(3, "东城区", 39.928, 116.416),
                    new Category(4, "西城区", 39.912, 116.366), new Category(5, "朝阳区", 39.921, 116.443)),
            new Category(792, "上海", 0, 0, new Category(793, "黄浦区", 31.231, 121.484), new Category(794, "浦东新区", 31.221, 121.544)),
            new Category(931, "浙江", 0, 0, new Category(932, "杭州", 30.274, 120.155), new Category(933, "宁波", 29.868, 121.544)),
            new Category(1950, "广东", 0, 0, new Category(1951, "广州", 23.129, 113.264), new Category(1952, "深圳", 22.543, 114.058)));
    private final List<Category> mCategories = Arrays.asList(
            new Category(1, "人物", 0, 0), new Category(2, "风景", 0, 0), new Category(3, "动物", 0, 0),
            new Category(4, "建筑", 0, 0), new Category(5, "美食", 0, 0));
    private final Map<Integer, Account> mAccounts = new LinkedHashMap<>();
    private final Map<String, Integer> mThirdLinks = new HashMap<>();
    private final Map<String, String> mSmsCodes = new HashMap<>();
    private final Map<String, StubServer.Upload> mFiles = new HashMap<>();
    private final List<Picture> mPictures = new ArrayList<>();
    private final List<Sale> mSales = new ArrayList<>();
    private int mNextUid = 10001;
    private int mNextFile = 1;
    private int mNextGroup = 1;
    private int mNextPid = 100001;

    synchronized Object handle(StubServer.Request r) {
        try {
            return dispatch(r);
        } catch (Refusal e) {
            return reply(false, e.getMessage(), null);
        }
    }

    private Object dispatch(StubServer.Request r) {
        if (r.path.startsWith("files/")) {
            return mFiles.get(r.path);
        }
        switch (r.path) {
            case "regions":
                return ok(mRegions);
            case "top-categories":
                return ok(mCategories);
            case "provinces":
                return provinces();
            case "gps-region":
                return gpsRegion(Double.parseDouble(r.get("lat")), Double.parseDouble(r.get("lng")));
            case "sns/oauth2/access_token":
                return weixinToken(r.get("appid"), r.get("code"));
            case "passport/signin":
                return signin(r);
            case "passport/third-signin":
                return thirdSignin(r.get("third_id"));
            case "passport/signup":
                return signup(r);
            case "passport/sms-code":
                return sendSmsCode(r.get("mobile"));
            case "passport/sms-code/check":
                checkSmsCode(r.get("mobile"), r.get("sms_code"));
                return ok(null);
            case "passport/password/reset":
                return resetPassword(r);
            case "passport/password/email":
                require(r.get("email") != null && r.get("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), "请输入有效的电子邮箱");
                System.out.println("[stubserver] password reset mail sent to " + r.get("email"));
                return ok(null);
            case "file/editorial":
                StubServer.Upload file = r.files.get("qqfile");
                return ok(map("path", store(user(r), file), "file_name", file.fileName));
            case "image/check-image":
                return checkImages(user(r), mGson.fromJson(r.get("images"), String[].class));
            case "image/store":
                return storeGroup(user(r), r);
            case "user/info":
                return ok(user(r));
            case "user/update":
                return update(user(r), r);
            case "user_check":
                return check(user(r));
            case "user/cardUpload":
                return uploadCard(user(r), r.get("side"), r.files.get("idcard"));
            case "user/userPicture":
                return pictureStatuses(user(r));
            case "user/pictures":
                return pictures(user(r), r);
            case "user/sales":
                return sales(user(r), r);
            case "user/feedback":
                Account sender = user(r);
                require(isText(r.get("content")), "请输入反馈内容");
                sender.feedback.add(r.get("content"));
                return ok(null);
            case "admin/sms":
                String sent = mSmsCodes.get(r.get("mobile"));
                require(sent != null, "没有发给该号码的验证码");
                return ok(sent);
            case "admin/user/pass":
                Account account = user(r);
                account.is_pass = r.getInt("is_pass");
                account.reason = r.get("reason");
                return ok(null);
            case "admin/feedback":
                return ok(user(r).feedback);
            case "admin/picture/status":
                picture(r.get("pid")).status = r.getInt("status");
                return ok(null);
            case "admin/sale":
                return addSale(picture(r.get("pid")), Double.parseDouble(r.get("income")), Long.parseLong(r.get("time")));
            case "admin/third/half-bind":
                return halfBind(r.get("third_id"));
            default:
                return null;
        }
    }

    private Object provinces() {
        List<Category> provinces = new ArrayList<>();
        for (Category region : mRegions) {
            provinces.add(new Category(region.id, region.name, 0, 0));
        }
        return ok(provinces);
    }

    private Object gpsRegion(double lat, double lng) {
        Category nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (Category place : leaves(mRegions, new ArrayList<Category>())) {
            double dx = (place.lng - lng) * Math.cos(Math.toRadians(lat));
            double dy = place.lat - lat;
            if (dx * dx + dy * dy < nearestDistance) {
                nearestDistance = dx * dx + dy * dy;
                nearest = place;
            }
        }
        return ok(nearest);
    }

    /**
     * Unlike Weixin's access_token endpoint, which checks the app secret and a code that works
     * once and soon expires, this accepts any non-empty code again and again and ignores the
     * secret and grant type.
     */
    private Object weixinToken(String appId, String code) {
        if (code == null || code.isEmpty()) {
            return map("errcode", 40029, "errmsg", "invalid code");
        }
        // The openid here is hashed from appid plus code, so each new code gives a new openid,
        // whereas Weixin keeps one openid per user per app; likewise unionid comes from the code
        // alone, not from the user.
        return map("access_token", randomToken(), "expires_in", 7200, "refresh_token", randomToken(),
                "openid", "o" + md5((appId + code).getBytes(StandardCharsets.UTF_8)), "scope", "snsapi_userinfo", "unionid", "u" + md5(code.getBytes(StandardCharsets.UTF_8)));
    }

    private Object signin(StubServer.Request r) {
        Account account = find(r.get("username"));
        require(account != null, "账号不存在");
        require(account.password.equals(r.get("password")), "密码错误");
        String thirdId = r.get("third_id");
        if (thirdId != null) {
            Integer bound = mThirdLinks.get(thirdId);
            require(bound == null || bound == account.uid, THIRD_TAKEN);
            mThirdLinks.put(thirdId, account.uid);
        }
        return ok(map("uid", account.uid));
    }

    private Object thirdSignin(String thirdId) {
        require(isText(thirdId), "第三方信息无效，请重新登录");
        Integer uid = mThirdLinks.get(thirdId);
        Account account = uid == null ? null : mAccounts.get(uid);
        return ok(map("uid", account == null ? 0 : account.uid, "third", account != null && account.account == null ? "1" : "0"));
    }

    private Object signup(StubServer.Request r) {
        String mobile = r.get("mobile");
        String username = r.get("username");
        String thirdId = r.get("third_id");
        checkSmsCode(mobile, r.get("sms_code"));
        require(isText(username) && isText(r.get("password")), "请输入用户名和密码");
        require(find(username) == null, "用户名已存在");
        require(find(mobile) == null, "该手机号已注册");
        require(thirdId == null || !mThirdLinks.containsKey(thirdId), THIRD_TAKEN);
        Account account;
        if (r.getInt("old_uid") > 0) {
            account = mAccounts.get(r.getInt("old_uid"));
            require(account != null && account.account == null, "账号不存在");
        } else {
            account = newAccount();
        }
        account.account = username;
        account.password = r.get("password");
        account.mobile = mobile;
        if (thirdId != null) {
            mThirdLinks.put(thirdId, account.uid);
        }
        mSmsCodes.remove(mobile);
        return ok(map("uid", account.uid));
    }

    private Object sendSmsCode(String mobile) {
        require(mobile != null && mobile.matches("1\\d{10}"), "请输入有效手机号码");
        String code = String.format(Locale.US, "%06d", mRandom.nextInt(1000000));
        mSmsCodes.put(mobile, code);
        System.out.println("[stubserver] SMS code for " + mobile + ": " + code);
        return ok(null);
    }

    private void checkSmsCode(String mobile, String code) {
        require(code != null && code.equals(mSmsCodes.get(mobile)), "验证码错误");
    }

    private Object resetPassword(StubServer.Request r) {
        String mobile = r.get("mobile");
        Account account = find(mobile);
        require(account != null && mobile.equals(account.mobile), "该手机号未注册");
        checkSmsCode(mobile, r.get("sms_code"));
        require(isText(r.get("password")), "请输入新密码");
        account.password = r.get("password");
        mSmsCodes.remove(mobile);
        return ok(null);
    }

    private Object halfBind(String thirdId) {
        require(isText(thirdId) && !mThirdLinks.containsKey(thirdId), THIRD_TAKEN);
        Account account = newAccount();
        mThirdLinks.put(thirdId, account.uid);
        return ok(map("uid", account.uid));
    }

    private Object update(Account account, StubServer.Request r) {
        String mobile = r.get("mobile");
        if (mobile != null) {
            Account owner = find(mobile);
            require(owner == null || owner == account, "该手机号已被其他账号使用");
            account.mobile = mobile;
        }
        account.name = or(r.get("name"), account.name);
        account.cantact = or(r.get("cantact"), account.cantact);
        account.card_no1 = or(r.get("card_no1"), account.card_no1);
        account.card_no2 = or(r.get("card_no2"), account.card_no2);
        if (r.get("type") != null) {
            account.type = r.getInt("type");
        }
        account.perfect = false;
        return ok(map("message", Collections.singletonList("保存成功")));
    }

    private Object check(Account account) {
        require(account.type == 1 || account.type == 2, "请选择用户类型");
        require(isText(account.name), account.type == 1 ? "请填写真实姓名" : "请填写公司名称");
        require(isText(account.mobile), "请绑定手机号");
        if (account.type == 1) {
            require(account.front != null && account.back != null, "请上传身份证正反面照片");
        } else {
            require(isText(account.card_no1), "请填写营业执照号码");
            require(isText(account.cantact), "请填写联系人");
        }
        account.perfect = true;
        account.is_pass = 0;
        account.reason = null;
        account.message = Collections.singletonList("资料已提交，请耐心等待审核");
        return ok(map("check_result", true, "check_result_message", account.message.get(0)));
    }

    private Object uploadCard(Account account, String side, StubServer.Upload file) {
        require("front".equals(side) || "back".equals(side), "请指定身份证正面或反面");
        String url = StubServer.BASE_URL + store(account, file);
        if ("front".equals(side)) {
            account.front = url;
        } else {
            account.back = url;
        }
        return map("result", true, "message", "", "url", url);
    }

    private String store(Account account, StubServer.Upload file) {
        require(file != null && file.contentType.startsWith("image/"), "请上传图片文件");
        String path = "files/" + mNextFile++;
        file.uid = account.uid;
        mFiles.put(path, file);
        return path;
    }

    private Object checkImages(Account account, String[] md5s) {
        List<String> duplicates = new ArrayList<>();
        for (String md5 : md5s) {
            for (Picture picture : mPictures) {
                if (picture.uid == account.uid && picture.md5.equalsIgnoreCase(md5)) {
                    duplicates.add(md5);
                    break;
                }
            }
        }
        if (duplicates.isEmpty()) {
            return ok(duplicates);
        }
        return reply(false, "有 " + duplicates.size() + " 张图片已上传过，请删除后再提交", duplicates);
    }

    private Object storeGroup(Account account, StubServer.Request r) {
        require(r.get("shoot_at") != null && r.get("shoot_at").matches("\\d{4}-\\d{2}-\\d{2}"), "请设置拍摄时间");
        require(findLeaf(mRegions, r.getInt("region_id")) != null, "请设置拍摄地点");
        require(findLeaf(mCategories, r.getInt("category_ids")) != null, "请设置组图分类");
        require(isText(r.get("title")), "请填写标题");
        require(isText(r.get("description")), "请填写说明");
        ImageItem[] images = mGson.fromJson(r.get("images"), ImageItem[].class);
        require(images != null && images.length > 0, "请至少选择一张图片");
        List<String> paths = new ArrayList<>();
        for (ImageItem image : images) {
            StubServer.Upload file = mFiles.get(image.path);
            require(file != null && file.uid == account.uid, "图片不存在，请重新上传");
            paths.add(image.path);
        }
        require(paths.contains(r.get("cover")), "请设置封面图");
        String createdAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        for (String path : paths) {
            Picture picture = new Picture();
            picture.pid = String.valueOf(mNextPid++);
            picture.thumb_url = StubServer.BASE_URL + path;
            picture.created_at = createdAt;
            picture.uid = account.uid;
            picture.md5 = md5(mFiles.get(path).bytes);
            mPictures.add(picture);
        }
        return ok(map("id", mNextGroup++));
    }

    private Object pictureStatuses(Account account) {
        List<Object> statuses = new ArrayList<>();
        for (int status = 0; status < STATUS_NAMES.length; status++) {
            int num = 0;
            for (Picture picture : mPictures) {
                if (picture.uid == account.uid && picture.status == status) {
                    num++;
                }
            }
            statuses.add(map("num", num, "status", status, "name", STATUS_NAMES[status]));
        }
        return ok(statuses);
    }

    private Object pictures(Account account, StubServer.Request r) {
        List<Picture> matches = new ArrayList<>();
        for (int i = mPictures.size() - 1; i >= 0; i--) {
            Picture picture = mPictures.get(i);
            if (picture.uid == account.uid && (r.get("status") == null || picture.status == r.getInt("status"))) {
                matches.add(picture);
            }
        }
        return ok(page(matches, r));
    }

    private Object sales(Account account, StubServer.Request r) {
        long from = day(r.get("start_time"));
        long to = day(r.get("end_time")) + 24 * 3600;
        List<Sale> matches = new ArrayList<>();
        double totalPrice = 0;
        for (Sale sale : mSales) {
            if (sale.uid == account.uid && sale.time >= from && sale.time < to) {
                matches.add(sale);
                totalPrice += sale.income;
            }
        }
        Collections.sort(matches, new Comparator<Sale>() {
            @Override
            public int compare(Sale left, Sale right) {
                return Long.compare(right.time, left.time);
            }
        });
        Map<String, Object> data = page(matches, r);
        data.put("total_price", Math.round(totalPrice * 100) / 100.0);
        return ok(data);
    }

    private Object addSale(Picture picture, double income, long time) {
        Sale sale = new Sale();
        sale.pid = picture.pid;
        sale.sale_income = String.format(Locale.US, "%.2f", income);
        sale.sale_time = String.valueOf(time);
        sale.thumb_url = picture.thumb_url;
        sale.uid = picture.uid;
        sale.income = income;
        sale.time = time;
        mSales.add(sale);
        return ok(null);
    }

    private Account newAccount() {
        Account account = new Account();
        account.uid = mNextUid++;
        mAccounts.put(account.uid, account);
        return account;
    }

    private Account find(String login) {
        for (Account account : mAccounts.values()) {
            if (login != null && (login.equalsIgnoreCase(account.account) || login.equals(account.mobile))) {
                return account;
            }
        }
        return null;
    }

    private Account user(StubServer.Request r) {
        Account account = mAccounts.get(r.getInt("uid"));
        require(account != null, "用户不存在");
        return account;
    }

    private Picture picture(String pid) {
        for (Picture picture : mPictures) {
            if (picture.pid.equals(pid)) {
                return picture;
            }
        }
        throw new Refusal("图片不存在");
    }

    private static Map<String, Object> page(List<?> matches, StubServer.Request r) {
        int size = Math.max(1, r.getInt("size"));
        int from = Math.min(matches.size(), (Math.max(1, r.getInt("page")) - 1) * size);
        return map("per_page", size, "total", matches.size(), "list", new ArrayList<>(matches.subList(from, Math.min(matches.size(), from + size))));
    }

    private static List<Category> leaves(List<Category> tree, List<Category> out) {
        for (Category category : tree) {
            if (category.children == null) {
                out.add(category);
            } else {
                leaves(category.children, out);
            }
        }
        return out;
    }

    private static Category findLeaf(List<Category> tree, int id) {
        for (Category leaf : leaves(tree, new ArrayList<Category>())) {
            if (leaf.id == id) {
                return leaf;
            }
        }
        return null;
    }

    private static long day(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(text).getTime() / 1000;
        } catch (ParseException e) {
            throw new Refusal("日期格式错误");
        }
    }

    private static boolean isText(String text) {
        return text != null && !text.trim().isEmpty() && !"null".equals(text);
    }

    private static String or(String value, String current) {
        return value != null ? value : current;
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new Refusal(message);
        }
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static Map<String, Object> ok(Object data) {
        return reply(true, "", data);
    }

    private static Map<String, Object> reply(boolean result, String message, Object data) {
        return map("result", result, "code", result ? 0 : 1, "message", message, "data", data);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static final class Refusal extends RuntimeException {
        Refusal(String message) {
            super(message);
        }
    }

    /**
     * Serialized as the app's User; the password stays on the server. An account without a
     * username is a third-party identity whose passport is not complete yet.
     */
    private static final class Account {
        int uid;
        String account;
        boolean perfect;
        String name;
        String cantact;
        int type;
        String mobile;
        String card_no1;
        String card_no2;
        int is_pass;
        String reason;
        String front;
        String back;
        List<String> message;
        transient String password;
        transient List<String> feedback = new ArrayList<>();
    }

    private static final class Picture {
        String pid;
        int status;
        String thumb_url;
        String created_at;
        transient int uid;
        transient String md5;
    }

    private static final class Sale {
        String pid;
        String sale_income;
        String sale_time;
        String thumb_url;
        transient int uid;
        transient double income;
        transient long time;
    }

    private static final class Category {
        final int id;
        final String name;
        final List<Category> children;
        final transient double lat;
        final transient double lng;

        Category(int id, String name, double lat, double lng, Category... children) {
            this.id = id;
            this.name = name;
            this.lat = lat;
            this.lng = lng;
            this.children = children.length == 0 ? null : Arrays.asList(children);
        }
    }

    private static final class ImageItem {
        String path;
    }
}

/*
 * STAND-IN: not part of the app. The fitness sites' side of the stand-in server (see StandIn):
 * Runtastic's web sign-in and import, Endomondo's web session and its file-import pages,
 * Garmin's SSO sign-in, upload and activity service, Strava's upload API, and the OAuth
 * authorisation pages of Strava, Runkeeper and MapMyRun. Every answer comes from the state in
 * StandIn (accounts, sessions, csrf tokens, files, activities).
 */
package standin;

import java.util.Map;

import standin.StandIn.Activity;
import standin.StandIn.Req;
import standin.StandIn.Res;
import standin.StandIn.Session;

class Services {

	static final String B64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	// ---- Runtastic: home page (csrf-token meta, xpid), sign_in.json, upload_session, update_sport_type

	static Res runtastic(Req req) throws Exception {
		String p = req.path;
		Session s = StandIn.session(req, "_runtastic_session", "runtastic", p.equals("/"));
		if (p.equals("/")) {
			if (s.csrf == null)
				s.csrf = StandIn.randomText(43, B64) + "=";
			return StandIn.page(200, "Runtastic", "<meta name=\"csrf-token\" content=\"" + s.csrf + "\" />\n"
					+ "<script>window.NREUM||(NREUM={});NREUM.loader_config={xpid:\"" + StandIn.randomText(20, ALNUM) + "\"};</script>\n"
					+ "<h1>Runtastic</h1>").cookie("_runtastic_session", s.id);
		}
		if (s == null)
			return StandIn.json(401, "{\"error\":\"You need to sign in or sign up before continuing.\"}");
		if (p.equals("/en/d/users/sign_in.json")) {
			Map<String, String> form = StandIn.form(req);
			if (!s.csrf.equals(req.header("X-CSRF-Token")) && !s.csrf.equals(form.get("authenticity-token")))
				return StandIn.json(422, "{\"success\":false,\"error\":\"Invalid authenticity token\"}");
			String email = form.get("user[email]");
			if (!StandIn.signIn(email, form.get("user[password]")))
				return StandIn.json(401, "{\"success\":false,\"error\":\"Invalid email or password.\"}");
			s.user = email;
			// A sign-in renews the session id; the pre-login id no longer names a session.
			StandIn.sessions.remove(s.id);
			s.id = StandIn.hex(32);
			StandIn.sessions.put(s.id, s);
			return StandIn.json(200, "{\"success\":true,\"current_user\":{\"id\":" + StandIn.q(StandIn.userIds.get(email))
					+ ",\"slug\":" + StandIn.q(email.replaceFirst("@.*", "").replaceAll("[^A-Za-z0-9]+", "-").toLowerCase()) + "}}")
					.cookie("_runtastic_session", s.id);
		}
		if (s.user == null)
			return StandIn.json(401, "{\"error\":\"You need to sign in or sign up before continuing.\"}");
		if (!s.csrf.equals(req.query.get("authenticity_token")))
			return StandIn.json(422, "{\"error\":\"Invalid authenticity token\"}");
		if (p.equals("/import/upload_session") && req.method.equals("POST")) {
			String name = req.query.getOrDefault("qqfile", "upload");
			if (!StandIn.isGpx(req.body))
				return StandIn.json(200, "{\"error\":" + StandIn.q("Unsupported file format: " + name) + "}");
			if (StandIn.duplicate("runtastic", s.user, req.body) != null)
				return StandIn.json(200, "{\"error\":\"This activity has already been imported.\"}");
			Activity a = StandIn.importFile("runtastic", s.user, name, req.body, "1");
			return StandIn.json(200, "{\"success\":true,\"content\":" + StandIn.q("<span data-import-id='" + a.id + "'>"
					+ StandIn.html(name) + " imported</span>") + "}");
		}
		if (p.equals("/import/update_sport_type") && req.method.equals("POST")) {
			Activity a = StandIn.activity("runtastic", s.user, req.query.getOrDefault("data_import_id", ""));
			if (a == null || !StandIn.userIds.get(s.user).equals(req.query.get("user_id")))
				return StandIn.json(404, "{\"success\":false}");
			a.type = req.query.get("sport_type_id");
			return StandIn.json(200, "{\"success\":true}");
		}
		return StandIn.json(404, "{\"error\":\"not found\"}");
	}

	// ---- Endomondo: home (CSRF_TOKEN cookie), rest/session, workouts/create, wicket lightbox pages

	static final String CREATE_PAGE = "https://www.endomondo.com/?wicket:bookmarkablePage=:com.endomondo.web.page.workout.CreateWorkoutPage2";

	static Res endomondo(Req req) throws Exception {
		String p = req.path;
		boolean home = p.equals("/") && req.query.isEmpty();
		Session s = StandIn.session(req, "JSESSIONID", "endomondo", home);
		if (home) {
			if (s.csrf == null)
				s.csrf = StandIn.hex(32);
			return StandIn.page(200, "Endomondo", "<h1>Endomondo</h1>").cookie("JSESSIONID", s.id).cookie("CSRF_TOKEN", s.csrf);
		}
		if (p.equals("/rest/session") && req.method.equals("POST")) {
			if (s == null || !s.csrf.equals(req.header("X-CSRF-TOKEN")))
				return StandIn.json(403, "{\"errors\":[{\"type\":\"CSRF\"}]}");
			String email = StandIn.json(req.text(), "email");
			if (!StandIn.signIn(email, StandIn.json(req.text(), "password")))
				return StandIn.json(401, "{\"errors\":[{\"type\":\"AUTH_FAILED\"}]}");
			s.user = email;
			return StandIn.json(200, "{\"id\":" + StandIn.q(StandIn.userIds.get(email)) + ",\"first_name\":"
					+ StandIn.q(email.replaceFirst("@.*", "")) + "}");
		}
		if (s == null || s.user == null)
			return StandIn.page(302, "Login", "").header("Location", "https://www.endomondo.com/login");
		if (p.equals("/workouts/create"))
			return StandIn.page(302, "Create", "").header("Location", CREATE_PAGE);
		if (p.equals("/") && req.query.containsKey("wicket:bookmarkablePage")) {
			String garmin = link(s, "lightbox"), file = link(s, "lightbox");
			return StandIn.page(200, "Create workout", "<h1>Add workout</h1>\n"
					+ "<a id=\"importFromGarmin\" href=\"#\" onclick=\"wicketAjaxGet('?x=" + garmin + "' + '&csrftoken=' + csrftoken); return false;\">Import from device</a>\n"
					+ "<a id=\"fileImport\" href=\"#\" onclick=\"wicketAjaxGet('?x=" + file + "' + '&csrftoken=' + csrftoken); return false;\">Import from file</a>");
		}
		String action = s.links.get(req.query.getOrDefault("x", ""));
		if (action == null)
			return StandIn.page(404, "Page expired", "<p>Page expired</p>");
		if (action.equals("lightbox")) {
			if (!s.csrf.equals(req.query.get("csrftoken")))
				return StandIn.page(403, "Forbidden", "<p>csrf</p>");
			return new Res(200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ajax-response><component id=\"lightboxContainer\"><![CDATA["
					+ "<div id=\"lightboxContainer\"><iframe class=\"lightbox\" src=\"?x=" + link(s, "uploadForm") + "\"></iframe></div>]]></component></ajax-response>");
		}
		if (action.equals("uploadForm")) {
			String form = "id" + StandIn.hex(3);
			String target = link(s, "upload " + form);
			return StandIn.page(200, "Import", "<form id=\"" + form + "\" method=\"post\" enctype=\"multipart/form-data\">\n"
					+ "<input type=\"hidden\" name=\"" + form + "_hf_0\" />\n<input type=\"file\" name=\"uploadFile\" />\n"
					+ "<img id=\"fileUploadWaitIcon\" src=\"/img/wait.gif\" style=\"display:none\" />\n"
					+ "<a href=\"#\" name=\"uploadSumbit\" onclick=\"wicketSubmitFormById('" + form + "', '" + "?x=" + target
					+ "', 'uploadSumbit', null, null); return false;\">Next</a>\n</form>");
		}
		if (action.startsWith("upload ")) {
			Map<String, String> parts = StandIn.multipart(req);
			String form = action.substring(7);
			if (!s.csrf.equals(parts.get("csrftoken")) || !parts.containsKey(form + "_hf_0"))
				return StandIn.page(403, "Forbidden", "<p>Form expired</p>");
			byte[] data = parts.containsKey("uploadFile.bytes") ? StandIn.bytes(parts.get("uploadFile.bytes")) : new byte[0];
			if (!StandIn.isGpx(data))
				return StandIn.page(200, "Import", "<p class=\"error\">The file could not be read.</p>");
			Activity row = new Activity();
			row.file = parts.get("uploadFile.filename");
			row.data = data;
			s.pending.add(row);
			String review = "id" + StandIn.hex(3);
			StringBuilder rows = new StringBuilder();
			for (int i = 0; i < s.pending.size(); i++)
				rows.append("<tr><td><input type=\"checkbox\" name=\"workoutRow:").append(i).append(":mark\" /></td><td>")
						.append(StandIn.html(s.pending.get(i).file)).append("</td><td><select name=\"workoutRow:").append(i)
						.append(":sport\"><option value=\"0\">Running</option><option value=\"2\">Cycling</option>"
								+ "<option value=\"18\">Walking</option><option value=\"20\">Swimming</option><option value=\"22\">Other</option></select></td></tr>");
			return new Res(200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ajax-response><component id=\"lightboxContainer\"><![CDATA["
					+ "<form id=\"" + review + "\" method=\"post\"><input type=\"hidden\" name=\"" + review + "_hf_0\" />"
					+ "<table>" + rows + "</table><input type=\"hidden\" name=\"reviewSumbit\" value=\"1\" />"
					+ "<a href=\"#\" onclick=\"wicketSubmitFormById('" + review + "', '?x=" + link(s, "review " + review)
					+ "', 'reviewSumbit', null, null); return false;\">Save</a></form>]]></component></ajax-response>");
		}
		if (action.startsWith("review ")) {
			Map<String, String> form = StandIn.form(req);
			if (!s.csrf.equals(form.get("csrftoken")) || !form.containsKey(action.substring(7) + "_hf_0"))
				return StandIn.page(403, "Forbidden", "<p>Form expired</p>");
			StringBuilder saved = new StringBuilder();
			for (int i = 0; i < s.pending.size(); i++) {
				if (!"on".equals(form.get("workoutRow:" + i + ":mark")))
					continue;
				Activity row = s.pending.get(i);
				Activity a = StandIn.importFile("endomondo", s.user, row.file, row.data, form.getOrDefault("workoutRow:" + i + ":sport", "0"));
				saved.append("<li><a href=\"/users/").append(StandIn.userIds.get(s.user)).append("/workouts/").append(a.id)
						.append("\">").append(StandIn.html(a.name)).append("</a></li>");
			}
			s.pending.clear();
			return StandIn.page(200, "Workouts saved", "<ul>" + saved + "</ul>");
		}
		return StandIn.page(404, "Not found", "");
	}

	/** A new wicket link ("?x=...") of the session leading to the action. */
	static String link(Session s, String action) {
		String x = StandIn.randomText(22, ALNUM);
		s.links.put(x, action);
		return x;
	}

	// ---- Garmin: SSO sign-in (form _csrf, service ticket), connect session, upload and activity service

	static Res garmin(Req req) throws Exception {
		String p = req.path;
		if (req.host.equals("sso.garmin.com")) {
			if (!p.equals("/sso/signin"))
				return StandIn.page(404, "Not found", "");
			Session s = StandIn.session(req, "SSOSESSION", "garmin-sso", true);
			if (req.method.equals("POST")) {
				Map<String, String> form = StandIn.form(req);
				if (s.csrf == null || !s.csrf.equals(form.get("_csrf")))
					return StandIn.page(403, "Sign in", "<p>Invalid request</p>").cookie("SSOSESSION", s.id);
				if (!StandIn.signIn(form.get("username"), form.get("password")))
					return StandIn.page(401, "Sign in", "<div id=\"status\">Invalid sign in. Please try again.</div>").cookie("SSOSESSION", s.id);
				String ticket = "ST-" + StandIn.hex(6) + "-" + StandIn.randomText(20, ALNUM) + "-cas";
				StandIn.codes.put(ticket, "garmin " + form.get("username"));
				return StandIn.page(200, "Success", "<script>var response_url = \"" + req.query.getOrDefault("service",
						"https://connect.garmin.com/modern/") + "?ticket=" + ticket + "\";</script>").cookie("SSOSESSION", s.id);
			}
			s.csrf = StandIn.randomText(40, ALNUM);
			return StandIn.page(200, "Sign in", "<form method=\"post\" id=\"login-form\"><input name=\"username\" />"
					+ "<input name=\"password\" type=\"password\" /><input type=\"hidden\" name=\"embed\" value=\"false\" />"
					+ "<input type=\"hidden\" name=\"_csrf\" value=\"" + s.csrf + "\" /></form>").cookie("SSOSESSION", s.id);
		}
		if (p.equals("/modern/") && req.query.containsKey("ticket")) {
			String owner = StandIn.codes.remove(req.query.get("ticket"));
			if (owner == null || !owner.startsWith("garmin "))
				return StandIn.page(302, "Sign in", "").header("Location", "https://sso.garmin.com/sso/signin");
			Session s = StandIn.newSession("garmin");
			s.user = owner.substring(7);
			return StandIn.page(200, "Garmin Connect", "<h1>Garmin Connect</h1>").cookie("SESSIONID", s.id);
		}
		Session s = StandIn.session(req, "SESSIONID", "garmin", false);
		if (s == null || s.user == null)
			return StandIn.json(401, "{\"message\":\"not signed in\"}");
		if (p.equals("/modern/currentuser-service/user/info"))
			return StandIn.json(200, "{\"id\":" + StandIn.userIds.get(s.user) + ",\"username\":" + StandIn.q(s.user)
					+ ",\"displayName\":" + StandIn.q(s.user.replaceFirst("@.*", "")) + "}");
		if (p.startsWith("/modern/proxy/upload-service/upload/") && req.method.equals("POST")) {
			Map<String, String> parts = StandIn.multipart(req);
			String name = parts.get("file.filename");
			byte[] data = name == null ? new byte[0] : StandIn.bytes(parts.get("file.bytes"));
			Activity same = StandIn.duplicate("garmin", s.user, data);
			if (name == null || !StandIn.isGpx(data) || same != null)
				return StandIn.json(same != null ? 409 : 400, "{\"detailedImportResult\":{\"fileName\":" + StandIn.q(name)
						+ ",\"successes\":[],\"failures\":[{\"internalId\":" + (same != null ? same.id : "null") + ",\"messages\":[{\"content\":"
						+ StandIn.q(same != null ? "Duplicate Activity." : "Invalid file.") + "}]}]}}");
			Activity a = StandIn.importFile("garmin", s.user, name, data, "uncategorized");
			return StandIn.json(201, "{\"detailedImportResult\":{\"uploadId\":" + (9000000 + StandIn.activities.size()) + ",\"fileName\":"
					+ StandIn.q(name) + ",\"successes\":[{\"internalId\":" + a.id + ",\"messages\":null}],\"failures\":[]}}");
		}
		if (p.startsWith("/modern/proxy/activity-service/activity/") && req.method.equals("PUT")) {
			Activity a = StandIn.activity("garmin", s.user, p.substring(p.lastIndexOf('/') + 1));
			if (a == null)
				return StandIn.json(404, "{\"message\":\"activity not found\"}");
			String body = req.text();
			if (StandIn.json(body, "activityName") != null)
				a.name = StandIn.json(body, "activityName");
			if (StandIn.json(body, "typeKey") != null)
				a.type = StandIn.json(body, "typeKey");
			return new Res(204, "application/json", "");
		}
		return StandIn.json(404, "{\"message\":\"not found\"}");
	}

	static final Map<String, String[]> stravaUploads = new java.util.HashMap<>();

	// ---- Strava upload API: POST /api/v3/uploads (Bearer token), GET /api/v3/uploads/<id>

	static Res stravaApi(Req req) throws Exception {
		String auth = req.header("Authorization");
		String owner = auth == null ? null : StandIn.tokens.get(auth.replaceFirst("^Bearer ", ""));
		if (owner == null || !owner.startsWith("strava "))
			return StandIn.json(401, "{\"message\":\"Authorization Error\",\"errors\":[{\"resource\":\"Athlete\",\"field\":\"access_token\",\"code\":\"invalid\"}]}");
		String user = owner.substring(7);
		if (req.path.equals("/api/v3/uploads") && req.method.equals("POST")) {
			Map<String, String> parts = StandIn.multipart(req);
			String name = parts.get("file.filename");
			if (name == null)
				return StandIn.json(400, "{\"message\":\"Bad Request\",\"errors\":[{\"resource\":\"Upload\",\"field\":\"file\",\"code\":\"not a file\"}]}");
			byte[] data = StandIn.bytes(parts.get("file.bytes"));
			Activity same = StandIn.duplicate("strava", user, data);
			// an upload: {user, activity id or null, error or null}
			String[] upload = { user, null, null };
			if (same != null)
				upload[2] = name + " duplicate of activity " + same.id;
			else if (!"gpx".equals(parts.get("data_type")) || !StandIn.isGpx(data))
				upload[2] = name + " could not be read as " + parts.get("data_type");
			else
				upload[1] = StandIn.importFile("strava", user, name, data, parts.getOrDefault("activity_type", "run")).id;
			String id = String.valueOf(7000001 + stravaUploads.size());
			stravaUploads.put(id, upload);
			return StandIn.json(201, "{\"id\":" + id + ",\"external_id\":" + StandIn.q(name)
					+ ",\"error\":null,\"status\":\"Your activity is still being processed.\",\"activity_id\":null}");
		}
		String id = req.path.substring(req.path.lastIndexOf('/') + 1);
		String[] upload = stravaUploads.get(id);
		if (req.path.startsWith("/api/v3/uploads/") && upload != null && upload[0].equals(user)) {
			return StandIn.json(200, "{\"id\":" + id + ",\"error\":" + StandIn.q(upload[2]) + ",\"status\":"
					+ StandIn.q(upload[2] != null ? "There was an error processing your activity." : "Your activity is ready.")
					+ ",\"activity_id\":" + upload[1] + "}");
		}
		return StandIn.json(404, "{\"message\":\"Record Not Found\"}");
	}

	// ---- OAuth authorisation pages (Strava, Runkeeper, MapMyRun): sign in, then back to redirect_uri with a code

	static Res authorize(Req req) throws Exception {
		String service = req.host.equals("www.strava.com") ? "strava" : req.host.equals("runkeeper.com") ? "runkeeper" : "mapmyrun";
		if (!req.path.equals("/oauth/authorize") && !req.path.equals("/apps/authorize") && !req.path.equals("/v7.1/oauth2/uacf/authorize/"))
			return StandIn.page(404, "Not found", "");
		Map<String, String> params = req.method.equals("POST") ? StandIn.form(req) : req.query;
		String redirect = params.getOrDefault("redirect_uri", "").trim();
		if (redirect.isEmpty())
			return StandIn.page(400, "Authorize", "<p>redirect_uri missing</p>");
		String email = params.get("email");
		if (req.method.equals("POST") && StandIn.signIn(email, params.get("password"))) {
			String code = StandIn.hex(40);
			StandIn.codes.put(code, service + " " + email);
			String state = params.getOrDefault("state", "").trim();
			return StandIn.page(302, "Authorize", "").header("Location", redirect + (redirect.contains("?") ? "&" : "?")
					+ (state.isEmpty() ? "" : "state=" + java.net.URLEncoder.encode(state, "UTF-8") + "&") + "code=" + code);
		}
		StringBuilder form = new StringBuilder(req.method.equals("POST") ? "<p class=\"error\">Invalid email or password.</p>" : "");
		form.append("<form method=\"post\" action=\"").append(StandIn.html(req.path)).append("\">");
		for (Map.Entry<String, String> e : params.entrySet())
			if (!e.getKey().equals("email") && !e.getKey().equals("password"))
				form.append("<input type=\"hidden\" name=\"").append(StandIn.html(e.getKey())).append("\" value=\"")
						.append(StandIn.html(e.getValue().trim())).append("\" />");
		form.append("<input name=\"email\" /><input name=\"password\" type=\"password\" /><button>Authorize</button></form>");
		return StandIn.page(req.method.equals("POST") ? 401 : 200, "Authorize " + service, form.toString());
	}
}

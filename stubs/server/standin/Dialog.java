// Stand-in for the dialog server (http://dialog-server.example/getDialog) that enter/AuthActivity
// asks for the current app version and a message to show after sign-in. Not the real server.
// Run by the tests and the start.
//
// GET /getDialog -> {"version":<int>,"type":"..","title":"..","text":".."} from the held message
// (AuthActivity reads version with Utils.safeIntParse(toString()), the rest as strings).
// /__dialog on any host sets the held message from the fields given (version, type, title,
// text); /__reset restores the initial one.
package standin;

import standin.StubServer.Reply;
import standin.StubServer.Req;

public class Dialog {

	private static int version;
	private static String type;
	private static String title;
	private static String text;

	static void reset() {
		version = 1;
		type = "message";
		title = "Новости";
		text = "Добро пожаловать!";
	}

	static Reply handle(Req req) {
		if (!req.path.equals("/getDialog")) {
			return Reply.text(404, "not found");
		}
		return Reply.json(200, "{\"version\":" + version
				+ ",\"type\":" + StubServer.js(type)
				+ ",\"title\":" + StubServer.js(title)
				+ ",\"text\":" + StubServer.js(text) + "}");
	}

	static Reply set(Req req) {
		if (req.get("version") != null) {
			if (!req.get("version").matches("-?\\d{1,9}")) {
				return Reply.text(400, "version must be a number");
			}
			version = Integer.parseInt(req.get("version"));
		}
		if (req.get("type") != null) {
			type = req.get("type");
		}
		if (req.get("title") != null) {
			title = req.get("title");
		}
		if (req.get("text") != null) {
			text = req.get("text");
		}
		return Reply.text(200, "ok");
	}
}

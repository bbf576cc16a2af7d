// Replacement of the cn.cerc web framework's class of the same name: a session of its own, bound to no web request
// (not signed in until a token is loaded).
package cn.cerc.mis.security;

import cn.cerc.mis.core.WebSession;

public class CustomSession extends WebSession {
}

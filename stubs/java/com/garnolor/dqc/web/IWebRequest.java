// Stand-in for the host's web request (the pages read nothing of it).
package com.garnolor.dqc.web;

public interface IWebRequest {
}

// Stand-in for the web address of the file store (the OSS bucket's host), which cannot be had here: it
// serves GET <oss.host>/<file name> from the files that cn.cerc.db.mongo.MongoOSS keeps in MongoDB GridFS.
package outside.oss;

import cn.cerc.db.mongo.MongoOSS;

import com.mongodb.client.gridfs.model.GridFSFile;

import java.io.IOException;
import java.net.URLConnection;
import java.util.Optional;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OssFileServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String fileName = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
        Optional<GridFSFile> file = MongoOSS.findByName(fileName);
        if (file.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String type = URLConnection.guessContentTypeFromName(fileName);
        resp.setContentType(type != null ? type : "application/octet-stream");
        MongoOSS.bucket().downloadToStream(file.get().getObjectId(), resp.getOutputStream());
    }
}

// Stand-in of the platform's list view: the host's list page (see host.ListPage).
package kd.bos.mvc.list;

import host.Host;
import host.ListPage;
import host.Page;
import kd.bos.list.ListShowParameter;

public class ListView extends ListPage {

    public ListView(Host host, Page parent, ListShowParameter parameter) {
        super(host, parent, parameter);
    }
}

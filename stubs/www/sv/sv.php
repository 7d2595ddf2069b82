[{"name":"BLUE","online":"87","maxonline":"1000"},{"name":"RED","online":"154","maxonline":"1000"}]

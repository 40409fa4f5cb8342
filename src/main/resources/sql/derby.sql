CREATE TABLE binaries (
    sha1 CHAR(40) NOT NULL PRIMARY KEY,
    sha2 CHAR(64),
    md5 CHAR(32),
    bin_length BIGINT NOT NULL
);

CREATE TABLE binaries_tasks (
    id BIGINT NOT NULL PRIMARY KEY,
    sha1 CHAR(40) NOT NULL,
    time BIGINT NOT NULL,
    local_repo_key VARCHAR(255) NOT NULL,
    remote_url_hash INT,
    start_time BIGINT,
    count INT NOT NULL,
    server_id VARCHAR(255)
);

CREATE TABLE storage_multipart_uploads (
    upload_id VARCHAR(255) NOT NULL PRIMARY KEY,
    created_date BIGINT NOT NULL,
    temp_path VARCHAR(1024) NOT NULL,
    status VARCHAR(64) NOT NULL,
    modified_date BIGINT NOT NULL,
    data CLOB
);

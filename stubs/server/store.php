<?php
/*
 * Stand-in for the survey server, for PHP's built-in server (php -S 127.0.0.1:PORT -t stubs/server).
 * Settings come from the environment: SURVEY_USER and SURVEY_PASSWORD, the Basic credentials it
 * accepts (it refuses every request while they are unset), and SURVEY_DATA, the folder it stores in.
 * A stored record is SURVEY_DATA/<kind>/<key>.json with the posted fields, and the posted image
 * beside it as <key>.jpg.
 */
function store($kind, $key)
{
    $user = getenv('SURVEY_USER');
    if ($user === false || ($_SERVER['PHP_AUTH_USER'] ?? null) !== $user
            || ($_SERVER['PHP_AUTH_PW'] ?? null) !== (string) getenv('SURVEY_PASSWORD')) {
        http_response_code(401);
        echo 'Not authorized';
        return;
    }
    $id = $_POST[$key] ?? '';
    if (!preg_match('/^[A-Za-z0-9_-]+$/', $id)) {
        echo "Error: no valid $key posted";
        return;
    }
    $dir = getenv('SURVEY_DATA') . '/' . $kind;
    if (!is_dir($dir) && !mkdir($dir, 0777, true)) {
        echo 'Error: cannot create ' . $dir;
        return;
    }
    $record = $_POST;
    if (isset($_FILES['image'])) {
        if ($_FILES['image']['error'] !== UPLOAD_ERR_OK
                || !move_uploaded_file($_FILES['image']['tmp_name'], "$dir/$id.jpg")) {
            echo 'Error: image not stored (code ' . $_FILES['image']['error'] . ')';
            return;
        }
        $record['image'] = "$id.jpg";
    }
    if (file_put_contents("$dir/$id.json", json_encode($record, JSON_PRETTY_PRINT)) === false) {
        echo 'Error: record not stored';
        return;
    }
    echo 'File uploaded successfully';
}

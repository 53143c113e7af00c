<?php
// Stand-in for the survey server's point upload: see store.php.
require __DIR__ . '/store.php';
store('points', 'id');

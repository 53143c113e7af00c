<?php
// Stand-in for the survey server's pole upload: see store.php.
require __DIR__ . '/store.php';
store('poles', 'poleid');

<?php
// Stand-in for the ILIAS SOAP service, not ILIAS itself: the six calls that Soap makes,
// answered from data.json. Session ids live in PHP's own session store.
ini_set('session.use_cookies', '0');

class IliasStandIn
{
	private $data;

	public function __construct()
	{
		$this->data = json_decode(file_get_contents(__DIR__ . '/data.json'), true);
	}

	// A session id, or null when the client, login or password is wrong
	public function loginLDAP($client, $username, $password)
	{
		$user = $this->data['users'][$username] ?? null;
		if ($client !== $this->data['client'] || $user === null || $user['password'] !== $password)
			return null;
		session_start();
		$_SESSION['login'] = $username;
		$sid = session_id();
		session_write_close();
		return $sid;
	}

	private function checkSession($sid)
	{
		session_id($sid);
		session_start();
		if (!isset($_SESSION['login']))
			throw new SoapFault('Client', 'Invalid session id');
	}

	public function lookupUser($sid, $user_name)
	{
		$this->checkSession($sid);
		if (!isset($this->data['users'][$user_name]))
			throw new SoapFault('Client', 'Unknown user');
		return (int) $this->data['users'][$user_name]['id'];
	}

	public function getCoursesForUser($sid, $parameters)
	{
		return $this->objectsForUser($sid, $parameters, 'courses');
	}

	public function getGroupsForUser($sid, $parameters)
	{
		return $this->objectsForUser($sid, $parameters, 'groups');
	}

	// user_id is taken from the row column at the position of its colspec
	private function objectsForUser($sid, $parameters, $kind)
	{
		$this->checkSession($sid);
		$doc = simplexml_load_string($parameters);
		$position = 0;
		foreach ($doc->colspecs->colspec as $colspec) {
			if ((string) $colspec['name'] === 'user_id')
				break;
			$position++;
		}
		$userId = (int) $doc->row->column[$position];
		$rows = '';
		foreach ($this->data['users'] as $user)
			if ($user['id'] === $userId)
				foreach ($user[$kind] as $id)
					$rows .= '<row><column>' . $id . '</column><column>' . htmlspecialchars($this->data['titles'][$id]) . '</column></row>';
		return '<result><colspecs><colspec name="obj_id"/><colspec name="title"/></colspecs><rows>' . $rows . '</rows></result>';
	}

	public function getCourseXML($sid, $course_id)
	{
		$this->checkSession($sid);
		$title = $this->data['titles'][(int) $course_id] ?? null;
		if ($title === null)
			throw new SoapFault('Client', 'Unknown course');
		return '<Course><MetaData><General><Identifier Entry="crs_' . (int) $course_id . '"/><Title>' . htmlspecialchars($title) . '</Title></General></MetaData></Course>';
	}

	public function logout($sid)
	{
		$this->checkSession($sid);
		session_destroy();
		return true;
	}
}

$server = new SoapServer(null, ['uri' => 'urn:ilias']);
$server->setClass('IliasStandIn');
$server->handle();

#!/usr/bin/env python3
# Stand-in for Google's sign-in, Admin Directory and Drive v2 servers, which can't be reached here.
# It keeps the domain from DATAFILE in memory and answers only what GdriveChangeOwner calls.
# Sign-in is a plain stand-in: the access token is the address in the JWT's "sub" claim, unchecked.
# Usage: python3 stubs/google_stub.py PORT DATAFILE (listens on localhost)
import base64, gzip, json, re, sys, uuid
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

FOLDER = 'application/vnd.google-apps.folder'
data = json.load(open(sys.argv[2]))
users = data['users']
by_email = {u['primaryEmail']: u for u in users}
by_id = {u['id']: u['primaryEmail'] for u in users}
files = {}
for u in users:
	files['root:' + u['primaryEmail']] = {'id': 'root:' + u['primaryEmail'], 'title': 'My Drive', 'mimeType': FOLDER, 'owner': u['primaryEmail'], 'parents': []}
for f in data['files']:
	f.setdefault('mimeType', 'application/octet-stream')
	f['parents'] = ['root:' + f['owner'] if p == 'root' else p for p in f['parents']]
	f['shared'] = dict(f.get('shared', {}), **{f['owner']: 'owner'})
	files[f['id']] = f
for f in files.values():
	f.setdefault('shared', {f['owner']: 'owner'})
	f.setdefault('writersCanShare', True)


class Fail(Exception):
	pass


def parent(i, caller):
	return {'id': i, 'isRoot': i == 'root:' + caller}


def show(f, caller):
	shown = {k: f[k] for k in ('title', 'mimeType', 'writersCanShare')}
	return dict(shown, id=f['id'], parents=[parent(p, caller) for p in f['parents'] if caller in files[p]['shared']])


def permission(address, role):
	return {'id': by_email[address]['id'], 'role': role, 'type': 'user', 'emailAddress': address, 'name': by_email[address]['name']['fullName']}


def matches(f, q):
	for field, op, value in re.findall(r"(\w+)\s*(!=|=)\s*'((?:[^'\\]|\\.)*)'", q or ''):
		if (str(f.get(field)) == re.sub(r'\\(.)', r'\1', value)) != (op == '='):
			return False
	return True


class Handler(BaseHTTPRequestHandler):

	def log_message(self, *args):
		pass

	def do_GET(self):
		self.route('GET')

	def do_POST(self):
		self.route('POST')

	def do_PUT(self):
		self.route('PUT')

	def do_DELETE(self):
		self.route('DELETE')

	def body(self):
		if self.headers.get('Transfer-Encoding', '').lower() == 'chunked':
			raw, size = b'', 1
			while size:
				size = int(self.rfile.readline().split(b';')[0], 16)
				raw += self.rfile.read(size)
				self.rfile.readline()
		else:
			raw = self.rfile.read(int(self.headers.get('Content-Length', 0)))
		return gzip.decompress(raw) if self.headers.get('Content-Encoding') == 'gzip' else raw

	def reply(self, code, obj=None):
		raw = b'' if obj is None else json.dumps(obj).encode()
		self.send_response(code)
		self.send_header('Content-Type', 'application/json')
		self.send_header('Content-Length', str(len(raw)))
		self.end_headers()
		self.wfile.write(raw)

	def file(self, i, caller):
		f = files.get('root:' + caller if i == 'root' else i)
		if f is None or caller not in f['shared']:
			raise Fail(404, 'File not found: ' + i)
		return f

	def route(self, method):
		url = urlparse(self.path)
		query = {k: v[0] for k, v in parse_qs(url.query).items()}
		path = url.path.strip('/').split('/')
		try:
			raw = self.body()
			if path == ['token']:
				claims = parse_qs(raw.decode())['assertion'][0].split('.')[1]
				sub = json.loads(base64.urlsafe_b64decode(claims + '=' * (-len(claims) % 4)))['sub']
				return self.reply(200, {'access_token': sub, 'token_type': 'Bearer', 'expires_in': 3600})
			caller = self.headers.get('Authorization', '')[len('Bearer '):]
			if caller not in by_email:
				raise Fail(401, 'Invalid credentials')
			if path == ['admin', 'directory', 'v1', 'users'] and method == 'GET':
				return self.reply(200, {'users': [u for u in users if u['primaryEmail'].endswith('@' + query.get('domain', ''))]})
			if path[:3] != ['drive', 'v2', 'files']:
				raise Fail(404, 'Not found')
			rest, body = path[3:], json.loads(raw or b'{}')
			route = (method, len(rest), rest[1] if len(rest) > 1 else None)
			if route == ('GET', 0, None):
				seen = [f for i, f in files.items() if caller in f['shared'] and not i.startswith('root:') and matches(f, query.get('q'))]
				return self.reply(200, {'items': [show(f, caller) for f in seen]})
			if route == ('POST', 0, None):
				parents = [self.file(p['id'], caller)['id'] for p in body.get('parents') or []] or ['root:' + caller]
				f = {'id': uuid.uuid4().hex, 'title': body['title'], 'mimeType': body.get('mimeType', 'application/octet-stream'),
					'owner': caller, 'parents': parents, 'shared': {caller: 'owner'}, 'writersCanShare': True}
				files[f['id']] = f
				return self.reply(200, show(f, caller))
			f = self.file(rest[0], caller)
			if route == ('GET', 1, None):
				return self.reply(200, show(f, caller))
			if route == ('PUT', 1, None):
				f['writersCanShare'] = body.get('writersCanShare', f['writersCanShare'])
				return self.reply(200, show(f, caller))
			if route == ('GET', 2, 'permissions'):
				return self.reply(200, {'items': [permission(a, r) for a, r in f['shared'].items()]})
			if route == ('POST', 2, 'permissions'):
				if f['shared'][caller] not in ('owner', 'writer') or body['value'] not in by_email:
					raise Fail(403, 'The user does not have sufficient permissions for this file.')
				if f['shared'].get(body['value']) != 'owner':
					f['shared'][body['value']] = body['role']
				return self.reply(200, permission(body['value'], f['shared'][body['value']]))
			if route == ('PUT', 3, 'permissions'):
				address = by_id.get(rest[2])
				if address not in f['shared']:
					raise Fail(404, 'Permission not found: ' + rest[2])
				if body['role'] == 'owner':
					if query.get('transferOwnership') != 'true' or caller != f['owner']:
						raise Fail(403, 'Ownership can be transferred only by the owner, with transferOwnership.')
					f['shared'][f['owner']], f['owner'] = 'writer', address
				f['shared'][address] = body['role']
				return self.reply(200, permission(address, body['role']))
			if route == ('POST', 2, 'parents'):
				folder = self.file(body['id'], caller)['id']
				if folder not in f['parents']:
					f['parents'].append(folder)
				return self.reply(200, parent(folder, caller))
			if route == ('DELETE', 3, 'parents'):
				if rest[2] not in f['parents']:
					raise Fail(404, 'Parent not found: ' + rest[2])
				f['parents'].remove(rest[2])
				return self.reply(204)
			raise Fail(404, 'Not found')
		except Fail as e:
			self.reply(e.args[0], {'error': {'code': e.args[0], 'message': e.args[1]}})
		except (KeyError, ValueError) as e:
			self.reply(400, {'error': {'code': 400, 'message': 'Bad request: %r' % e}})


server = HTTPServer(('localhost', int(sys.argv[1])), Handler)
print('listening on port', server.server_port, flush=True)
server.serve_forever()
